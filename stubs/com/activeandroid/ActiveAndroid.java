// A small replacement of the ActiveAndroid ORM, written for this project: set-up and transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
	static final String DATABASE_NAME = "geocontact.db";

	/** The app's model classes: each gets its table from its @Table and @Column. */
	private static final String[] MODELS = {
			"dz.geocontact.calendar.database.Event",
			"dz.geocontact.logistics.database.Client",
			"dz.geocontact.logistics.database.DeliveryProduct",
			"dz.geocontact.logistics.database.Entreprises",
			"dz.geocontact.logistics.database.Loaded",
			"dz.geocontact.logistics.database.OrderProduct",
			"dz.geocontact.logistics.database.Payment",
			"dz.geocontact.logistics.database.Product",
			"dz.geocontact.logistics.database.ProductReturned",
			"dz.geocontact.logistics.database.Tour",
			"dz.geocontact.logistics.database.UserRoleMobile",
			"dz.geocontact.logistics.database.Warehouse",
			"dz.geocontact.pro.database.Entity",
			"dz.geocontact.pro.database.EntityStatus",
			"dz.geocontact.pro.database.EntityType",
			"dz.geocontact.pro.database.FileModel",
			"dz.geocontact.pro.database.GeoFence",
			"dz.geocontact.pro.database.GPSStatus",
			"dz.geocontact.pro.database.Questionnaire",
			"dz.geocontact.pro.database.Route",
			"dz.geocontact.pro.database.Survey",
			"dz.geocontact.pro.database.User"};

	/** Tables that the app's SQL names and that have no model class: they hold only _id. */
	private static final String[] PLAIN_TABLES = {"Photo", "WarehouseEntity"};

	private ActiveAndroid() {
	}

	@SuppressWarnings("unchecked")
	public static void initialize(Context context) {
		List<TableInfo> tables = new ArrayList<TableInfo>();
		for (String name : MODELS) {
			try {
				tables.add(Cache.getTableInfo((Class<? extends Model>) Class.forName(name)));
			} catch (ClassNotFoundException e) {
				Log.w("ActiveAndroid", "model class not in the build, no table: " + name);
			}
		}
		Cache.initialize(context, DATABASE_NAME, tables, PLAIN_TABLES);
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
