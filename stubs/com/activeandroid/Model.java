// A small replacement of the ActiveAndroid ORM, written for this project: a row of a table, kept by its id.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.io.Serializable;

public abstract class Model implements Serializable {
	private Long mId;

	public final Long getId() {
		return mId;
	}

	final void setId(Long id) {
		mId = id;
	}

	/** Inserts the row when it has no id yet, else updates it; returns the id, or null if the insert failed. */
	public final Long save() {
		TableInfo info = Cache.getTableInfo(getClass());
		SQLiteDatabase db = Cache.openDatabase();
		if (mId == null) {
			long id = db.insert(info.name, null, info.toValues(this));
			mId = id == -1 ? null : id;
		} else {
			db.update(info.name, info.toValues(this), info.idName + " = ?", new String[]{mId.toString()});
		}
		if (mId != null)
			notifyChange(getClass(), mId);
		return mId;
	}

	public final void delete() {
		TableInfo info = Cache.getTableInfo(getClass());
		Cache.openDatabase().delete(info.name, info.idName + " = ?", new String[]{String.valueOf(mId)});
		notifyChange(getClass(), mId);
	}

	/** The row with this id, or null when there is none. */
	public static <T extends Model> T load(Class<T> type, long id) {
		return new Select().from(type).where(Cache.getTableInfo(type).idName + " = ?", id).executeSingle();
	}

	public static void notifyChange(Class<? extends Model> type, Long id) {
		Context context = Cache.getContext();
		if (context != null)
			context.getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
	}

	@Override
	public String toString() {
		return Cache.getTableInfo(getClass()).name + "@" + getId();
	}
}
