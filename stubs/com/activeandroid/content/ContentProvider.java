// A small replacement of the ActiveAndroid ORM, written for this project: a provider over the ORM's tables (content://<authority>/<table>[/<id>]).
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public class ContentProvider extends android.content.ContentProvider {

	/** The URI that saves and deletes of this model notify: the package as authority, then table and id. */
	public static Uri createUri(Class<? extends Model> type, Long id) {
		// The table segment keeps the table name's case in this stub, whereas ActiveAndroid
		// lower-cases the table name in these URIs.
		Uri uri = new Uri.Builder().scheme("content").authority(ActiveAndroid.getPackageName())
				.appendPath(Cache.getTableInfo(type).name).build();
		return id == null ? uri : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		ActiveAndroid.initialize(getContext());
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** With an id in the URI, the selection is narrowed to that row. */
	private static String where(Uri uri, String selection) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 2)
			return selection;
		TableInfo info = Cache.getTableInfo(path.get(0));
		String byId = (info == null ? "_id" : info.idName) + " = " + Long.parseLong(path.get(1));
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ uri.getAuthority() + "." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = Cache.openDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_NONE);
		if (id == -1)
			return null;
		Uri row = ContentUris.withAppendedId(uri, id);
		notifyChange(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = Cache.openDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = Cache.openDatabase().delete(table(uri), where(uri, selection), selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = Cache.openDatabase().query(table(uri), projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
}
