// A small replacement of the ActiveAndroid ORM, written for this project: set-up and transactions.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
	private ActiveAndroid() {
	}

	/**
	 * Opens the database named by the application's meta-data AA_DB_NAME; at its creation it gets a
	 * table for each model class named in AA_MODELS (from its @Table and @Column) and runs the
	 * app's SQL files assets/migrations/*.sql.
	 */
	@SuppressWarnings("unchecked")
	public static void initialize(Context context) {
		Bundle metaData;
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		List<TableInfo> tables = new ArrayList<TableInfo>();
		for (String name : metaData.getString("AA_MODELS").split(",")) {
			try {
				tables.add(Cache.getTableInfo((Class<? extends Model>) Class.forName(name.trim())));
			} catch (ClassNotFoundException e) {
				Log.w("ActiveAndroid", "model class not in the build, no table: " + name);
			}
		}
		Cache.initialize(context, metaData.getString("AA_DB_NAME"), tables);
	}

	/** The authority of the URIs that saves and deletes notify (see ContentProvider.createUri). */
	public static String getPackageName() {
		Context context = Cache.getContext();
		return context == null ? "com.activeandroid" : context.getPackageName();
	}

	public static SQLiteDatabase getDatabase() {
		return Cache.openDatabase();
	}

	public static void beginTransaction() {
		Cache.openDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		Cache.openDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		Cache.openDatabase().endTransaction();
	}
}
