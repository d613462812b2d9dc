/*
 * Registers this plugin's sync state with the host app and drives Android's account sync framework
 * for the same set of content authorities. The constructor registers one global preference per
 * tracked last-sync timestamp, plus an error flag, and stores them in static fields that the
 * static helpers read and write. init then starts the GPX service and asks for an immediate sync
 * of most authorities. enableSync switches on automatic and periodic syncing for the account,
 * initSync clears the stored timestamps, and getLastSync reports the oldest of three of them.
 */
package dz.geocontact.sync;

import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import dz.geocontact.services.SaveGPXService;
import dz.geocontact.util.GeoContactUtil;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.SettingsActivity;

/**
 * The static preference fields below are filled only by the constructor, so initSync and
 * getLastSync need a SyncPlugin to have been built first; until then those fields are null.
 */
public class SyncPlugin extends OsmandPlugin {

	/**
	 * Authority strings passed to ContentResolver, so each must match an authority that a sync
	 * adapter for the account from GeoContactUtil.getAccount() declares.
	 */
	public static final String ENTITY_AUTHORITY = "dz.geocontact.sync.entity";
	public static final String TYPE_AUTHORITY = "dz.geocontact.sync.type";
	public static final String CALENDAR_AUTHORITY = "dz.geocontact.sync.cal";
	public static final String QUEST_AUTHORITY = "dz.geocontact.sync.quest";
	public static final String SURVEY_AUTHORITY = "dz.geocontact.sync.survey";

	public static final String FILE_AUTHORITY = "dz.geocontact.sync.files";
	public static final String GPX_AUTHORITY = "dz.geocontact.sync.gpx";

	public static final String ORDER_AUTHORITY = "dz.geocontact.sync.order";
	/**
	 * These authorities use the logistics namespace, unlike the others in this class; a string
	 * changed here has to change wherever that adapter declares its authority too.
	 */
	public static final String PAYMENT_AUTHORITY = "dz.geocontact.logistics.sync.payment";
	public static final String DELIVERY_AUTHORITY = "dz.geocontact.logistics.sync.deliveryProduct";
	public static final String ORDER_PRODUCT_AUTHORITY = "dz.geocontact.logistics.sync.orderProduct";
	public static final String PRODUCT_AUTHORITY = "dz.geocontact.logistics.sync.product";
	public static final String CLIENT_AUTHORITY = "dz.geocontact.logistics.sync.client";

	public static final String ROUTE_AUTHORITY = "dz.geocontact.sync.route";
	public static final String USER_AUTHORITY = "dz.geocontact.sync.user";
    public static final String ENTREPRISE_AUTHORITY = "dz.geocontact.logistics.sync.entreprise";
	public static final String TOUR_AUTHORITY = "dz.geocontact.sync.tour";
	public static final String ENTITY_STATUS_AUTHORITY = "dz.geocontact.sync.entityStatus";
	public static final String ROLE_MOBILE = "dz.geocontact.logistics.sync.roleMobileUser";
	public static final String ATTACHMENT_AUTHORITY ="dz.geocontact.sync.attachment";
	public static final String PHOTO_AUTHORITY ="dz.geocontact.sync.photo";
	public static final String FENCE_AUTHORITY ="dz.geocontact.sync.fence";
	
	public static final String CHECK_CHANGES = "CHECK_CHANGES";

	/**
	 * Set by the constructor; initSync leaves this flag alone and only resets the long timestamps.
	 */
	public static OsmandSettings.CommonPreference<Boolean> ENTITY_SYNC_ERROR;
	/**
	 * Per-authority last-sync timestamps, each registered with a default of 0 and reset to 0 by
	 * initSync.
	 */
	public static OsmandSettings.CommonPreference<Long> ENTITY_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> TYPE_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> QUEST_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> SURVEY_LAST_SYNC;

	public static OsmandSettings.CommonPreference<Long> GPX_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> EVENT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> ORDER_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> PRODUCT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> ORDER_PRODUCT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> CLIENT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> PAYMENT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> DELIVERY_LAST_SYNC;

	public static OsmandSettings.CommonPreference<Long> ENTREPRISE_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> TOUR_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> ENTITY_STATUS_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> USER_MOBILE_ROLE_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> ATTACHMENT_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> PHOTO_LAST_SYNC;
	public static OsmandSettings.CommonPreference<Long> FENCE_LAST_SYNC;

	private static final String ID = "dz.geocontact.sync.plugin";

	/**
	 * Registers every preference under a key equal to its field name and makes each one global;
	 * building a second instance registers the same keys again and replaces the static references.
	 */
	public SyncPlugin(OsmandApplication app) {
		ENTITY_SYNC_ERROR = app.getSettings().registerBooleanPreference("ENTITY_SYNC_ERROR", false).makeGlobal();
		ENTITY_LAST_SYNC = app.getSettings().registerLongPreference("ENTITY_LAST_SYNC", 0L).makeGlobal();
		TYPE_LAST_SYNC = app.getSettings().registerLongPreference("TYPE_LAST_SYNC", 0L).makeGlobal();
		QUEST_LAST_SYNC = app.getSettings().registerLongPreference("QUEST_LAST_SYNC", 0L).makeGlobal();
		EVENT_LAST_SYNC = app.getSettings().registerLongPreference("EVENT_LAST_SYNC", 0L).makeGlobal();

		GPX_LAST_SYNC = app.getSettings().registerLongPreference("GPX_LAST_SYNC", 0L).makeGlobal();

		ORDER_LAST_SYNC = app.getSettings().registerLongPreference("ORDER_LAST_SYNC", 0L).makeGlobal();
		PRODUCT_LAST_SYNC = app.getSettings().registerLongPreference("PRODUCT_LAST_SYNC", 0L).makeGlobal();
		ORDER_PRODUCT_LAST_SYNC = app.getSettings().registerLongPreference("ORDER_PRODUCT_LAST_SYNC", 0L).makeGlobal();
		CLIENT_LAST_SYNC = app.getSettings().registerLongPreference("CLIENT_LAST_SYNC", 0L).makeGlobal();
		PAYMENT_LAST_SYNC = app.getSettings().registerLongPreference("PAYMENT_LAST_SYNC", 0L).makeGlobal();
		DELIVERY_LAST_SYNC = app.getSettings().registerLongPreference("DELIVERY_LAST_SYNC", 0L).makeGlobal();

		TOUR_LAST_SYNC = app.getSettings().registerLongPreference("TOUR_LAST_SYNC", 0L).makeGlobal();
		ENTREPRISE_LAST_SYNC = app.getSettings().registerLongPreference("ENTREPRISE_LAST_SYNC", 0L).makeGlobal();
		USER_MOBILE_ROLE_LAST_SYNC = app.getSettings().registerLongPreference("USER_MOBILE_ROLE_LAST_SYNC", 0L).makeGlobal();
		SURVEY_LAST_SYNC = app.getSettings().registerLongPreference("SURVEY_LAST_SYNC",0L).makeGlobal();
		ENTITY_STATUS_LAST_SYNC = app.getSettings().registerLongPreference("ENTITY_STATUS_LAST_SYNC",0L).makeGlobal();
		ATTACHMENT_LAST_SYNC = app.getSettings().registerLongPreference("ATTACHMENT_LAST_SYNC",0L).makeGlobal();
		PHOTO_LAST_SYNC = app.getSettings().registerLongPreference("PHOTO_LAST_SYNC",0L).makeGlobal();
		FENCE_LAST_SYNC =  app.getSettings().registerLongPreference("FENCE_LAST_SYNC",0L).makeGlobal();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getName() {
		return ID;
	}


	@Override
	public boolean init(OsmandApplication app) {
		SaveGPXService.init(app);
		syncAll();
		return true;
	}

	@Override
	public void settingsActivityCreate(SettingsActivity activity, PreferenceScreen screen) {
		super.settingsActivityCreate(activity, screen);
	}

	@Override
	public void registerLayers(MapActivity activity) {
	}

	/**
	 * Turns on automatic syncing for each listed authority on the current account, then schedules
	 * periodic runs. Calling it again is harmless because ContentResolver keeps one periodic sync
	 * per account, authority and extras, and here the extras are always an empty Bundle.
	 */
	public static void enableSync() {
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ENTITY_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), TYPE_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), QUEST_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), SURVEY_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), GPX_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), CALENDAR_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ENTITY_STATUS_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), FENCE_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ATTACHMENT_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), PHOTO_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), FILE_AUTHORITY, true);


		// Automatic syncing covers the client, product, order product, payment, delivery and tour
		// authorities, but the periodic list below has no entry for them.
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), CLIENT_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), PRODUCT_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ORDER_PRODUCT_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), PAYMENT_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), DELIVERY_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), TOUR_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ROUTE_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), USER_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ENTREPRISE_AUTHORITY, true);
		ContentResolver.setSyncAutomatically(GeoContactUtil.getAccount(), ROLE_MOBILE, true);

		// Periodic sync every 30 minutes
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ENTITY_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), TYPE_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), QUEST_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), SURVEY_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), GPX_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), CALENDAR_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), FENCE_AUTHORITY, new Bundle(), 1800);

		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ENTITY_STATUS_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ATTACHMENT_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), PHOTO_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), FILE_AUTHORITY, new Bundle(), 1800);

		// ORDER_AUTHORITY appears in neither the automatic nor the periodic lists of this method.
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ROUTE_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), USER_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ENTREPRISE_AUTHORITY, new Bundle(), 1800);
		ContentResolver.addPeriodicSync(GeoContactUtil.getAccount(), ROLE_MOBILE, new Bundle(), 1800);
	}

	/**
	 * Queues a one-off sync for each listed authority with empty extras; requestSync only
	 * enqueues, so this returns before any adapter runs and the order of calls does not fix the
	 * order of execution. TOUR, FILE and ORDER authorities are not requested here.
	 */
	public void syncAll() {
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ENTITY_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), TYPE_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), SURVEY_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), QUEST_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), GPX_AUTHORITY, new Bundle());

		ContentResolver.requestSync(GeoContactUtil.getAccount(), PRODUCT_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ORDER_PRODUCT_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), CLIENT_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), DELIVERY_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), CALENDAR_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), PAYMENT_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ENTITY_STATUS_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ATTACHMENT_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), PHOTO_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), FENCE_AUTHORITY, new Bundle());

		ContentResolver.requestSync(GeoContactUtil.getAccount(), ROUTE_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), USER_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ENTREPRISE_AUTHORITY, new Bundle());
		ContentResolver.requestSync(GeoContactUtil.getAccount(), ROLE_MOBILE, new Bundle());
	}

	/**
	 * Puts every long timestamp back to its registered default of 0, for example before a fresh
	 * download. ENTITY_SYNC_ERROR keeps its current value. Any new timestamp preference must be
	 * added here as well, or it will survive the reset.
	 */
	public static void initSync() {
		ENTITY_LAST_SYNC.set(0L);
		TYPE_LAST_SYNC.set(0L);
		QUEST_LAST_SYNC.set(0L);
		EVENT_LAST_SYNC.set(0L);
		GPX_LAST_SYNC.set(0L);
		PRODUCT_LAST_SYNC.set(0L);
		ORDER_PRODUCT_LAST_SYNC.set(0L);
		CLIENT_LAST_SYNC.set(0L);
		PAYMENT_LAST_SYNC.set(0L);
		DELIVERY_LAST_SYNC.set(0L);
		ENTITY_STATUS_LAST_SYNC.set(0L);
		ATTACHMENT_LAST_SYNC.set(0L);
		PHOTO_LAST_SYNC.set(0L);
		SURVEY_LAST_SYNC.set(0L);
		TOUR_LAST_SYNC.set(0L);
		FENCE_LAST_SYNC.set(0L);
		ORDER_LAST_SYNC.set(0L);


		ENTREPRISE_LAST_SYNC.set(0L);
		USER_MOBILE_ROLE_LAST_SYNC.set(0L);
	}

	// Oldest of the entity, type and quest sync times
	public static Long getLastSync() {
		// Starts from the entity time and keeps the smaller value at each step; with entity 500,
		// type 300 and quest 400, type replaces 500 and quest does not beat 300, so the result is
		// 300. The Long values are unboxed for each comparison.
		Long last = ENTITY_LAST_SYNC.get();
		if (TYPE_LAST_SYNC.get() < last)
			last = TYPE_LAST_SYNC.get();
		// Survey, GPX and the logistics timestamps play no part, so this value can be newer than
		// their last sync.
		if (QUEST_LAST_SYNC.get() < last)
			last = QUEST_LAST_SYNC.get();
		return last;
	}

}
