// A small replacement of the ActiveAndroid ORM, written for this project: the open database and the tables.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public final class Cache {
	private static Context sContext;
	private static SQLiteOpenHelper sHelper;
	private static final Map<Class<?>, TableInfo> sTables = new HashMap<Class<?>, TableInfo>();

	private Cache() {
	}

	static synchronized void initialize(Context context, String name, final Iterable<TableInfo> tables) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sHelper != null && app == sContext)
			return;
		if (sHelper != null)
			sHelper.close();
		sContext = app;
		// The version is always 1 and onUpgrade does nothing in this stub, whereas ActiveAndroid
		// reads AA_DB_VERSION and runs its migration scripts on upgrade.
		sHelper = new SQLiteOpenHelper(sContext, name, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (TableInfo table : tables)
					db.execSQL(table.createSql());
				try {
					String[] files = sContext.getAssets().list("migrations");
					Arrays.sort(files);
					for (String file : files) {
						Scanner sql = new Scanner(sContext.getAssets().open("migrations/" + file), "UTF-8").useDelimiter(";");
						while (sql.hasNext()) {
							String statement = sql.next().trim();
							if (!statement.isEmpty())
								db.execSQL(statement);
						}
						sql.close();
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The writable database, opened again after a close(). */
	public static synchronized SQLiteDatabase openDatabase() {
		if (sHelper == null)
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		return sHelper.getWritableDatabase();
	}

	static synchronized Context getContext() {
		return sContext;
	}

	/**
	 * An unregistered model class gets its TableInfo built on demand here, while ActiveAndroid
	 * only knows the models it registered at initialisation.
	 */
	public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
		TableInfo info = sTables.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sTables.put(type, info);
		}
		return info;
	}

	public static synchronized TableInfo getTableInfo(String table) {
		for (TableInfo info : sTables.values())
			if (info.name.equalsIgnoreCase(table))
				return info;
		return null;
	}
}
