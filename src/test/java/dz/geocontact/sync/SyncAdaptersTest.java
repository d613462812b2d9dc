/*
 * Each sync adapter's onPerformSync runs on a background thread against a local test server. The
 * tests then check the resulting SQLite tables with raw COUNT queries, the SyncPlugin last-sync
 * and error preferences, and the server's own state through its getChanges endpoint. setUp starts
 * the server and signs in the agent account that every sync uses, and tearDown stops it. An upload
 * run is chosen by a true upload extra and a download run by an empty Bundle. The static helpers
 * sync, count and held are public so other tests can reuse them.
 */
package dz.geocontact.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.pro.database.Route;
import dz.geocontact.sync.calendar.CalendarSyncAdapter;
import dz.geocontact.sync.entity.EntitySyncAdapter;
import dz.geocontact.sync.entityStatus.EntityStatusSyncAdapter;
import dz.geocontact.sync.fence.FenceSyncAdapter;
import dz.geocontact.sync.file.FileSyncAdapter;
import dz.geocontact.sync.quest.QuestSyncAdapter;
import dz.geocontact.sync.quest.QuestSyncService;
import dz.geocontact.sync.route.RouteSyncAdapter;
import dz.geocontact.sync.survey.SurveySyncAdapter;
import dz.geocontact.sync.tour.TourSyncAdapter;
import dz.geocontact.sync.type.TypeSyncAdapter;
import dz.geocontact.sync.user.UserSyncAdapter;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.util.UuidConverter;
import server.Server;

/** The sync adapters of dz.geocontact.sync run as the system runs them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdaptersTest {

	private Server server;
	/**
	 * The account returned by signIn; its Bearer token is read back from AccountManager for the
	 * direct HTTP calls below.
	 */
	private Account account;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		account = TestServer.signIn(server, "agent", "agent-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void serviceHandsTheAdapterToTheSystem() throws Exception {
		QuestSyncService service = Robolectric.buildService(QuestSyncService.class).create().get();
		// onBind must hand out the adapter's binder, whose interface descriptor names
		// ISyncAdapter.
		assertTrue(service.onBind(new Intent("android.content.SyncAdapter")).getInterfaceDescriptor().contains("ISyncAdapter"));
		// every sync service names an adapter XML whose authority has a provider
		PackageManager pm = service.getPackageManager();
		// Finds every service in this package that answers the SyncAdapter action, with meta-data
		// loaded so its adapter XML can be read.
		List<ResolveInfo> services = pm.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(service.getPackageName()), PackageManager.GET_META_DATA);
		// The package is expected to declare 18 sync services; adding or removing one changes this
		// count.
		assertEquals(18, services.size());
		for (ResolveInfo info : services) {
			XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
			// Skips the prolog events up to the first start tag, the root element that carries the
			// adapter attributes.
			while (xml.next() != XmlResourceParser.START_TAG) {
			}
			String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
			assertEquals("gpcdz.geocontact.pro", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
			// The authority is the assertion message, so a failure names the authority that has no
			// content provider.
			assertTrue(authority, pm.resolveContentProvider(authority, 0) != null);
		}
	}

	@Test
	public void downloadsFillTablesAndStoreTimestamps() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		sync(new TypeSyncAdapter(context, true), SyncPlugin.TYPE_AUTHORITY, new Bundle());
		// The server's fixture data supplies these rows, and each download also stores a positive
		// last-sync time.
		assertEquals(1, count("SELECT COUNT(*) FROM EntityType WHERE typeId = 1 AND name = 'Magasin'"));
		assertTrue(SyncPlugin.TYPE_LAST_SYNC.get() > 0);
		sync(new EntityStatusSyncAdapter(context, true), SyncPlugin.ENTITY_STATUS_AUTHORITY, new Bundle());
		assertEquals(2, count("SELECT COUNT(*) FROM EntityStatus"));
		assertTrue(SyncPlugin.ENTITY_STATUS_LAST_SYNC.get() > 0);
		sync(new UserSyncAdapter(context, true), SyncPlugin.USER_AUTHORITY, new Bundle());
		assertEquals(1, count("SELECT COUNT(*) FROM User WHERE userId = 2 AND username = 'driver'"));
		sync(new QuestSyncAdapter(context, true), SyncPlugin.QUEST_AUTHORITY, new Bundle());
		// The questionnaire's json must start with an array whose first object has ordre 1, and
		// its children column must be an empty object.
		assertEquals(1, count("SELECT COUNT(*) FROM Questionnaire WHERE questId = 1 AND typeId = 1 AND json LIKE '[{\"ordre\":1%' AND children = '{}'"));
		assertTrue(SyncPlugin.QUEST_LAST_SYNC.get() > 0);
		sync(new TourSyncAdapter(context, true), SyncPlugin.TOUR_AUTHORITY, new Bundle());
		assertEquals(1, count("SELECT COUNT(*) FROM Tour WHERE tourId = 1 AND entities LIKE '%e-0001%'"));
		assertTrue(SyncPlugin.TOUR_LAST_SYNC.get() > 0);
		// a second run keeps one row each
		sync(new QuestSyncAdapter(context, true), SyncPlugin.QUEST_AUTHORITY, new Bundle());
		sync(new TourSyncAdapter(context, true), SyncPlugin.TOUR_AUTHORITY, new Bundle());
		// A re-download updates the existing rows instead of inserting duplicates.
		assertEquals(1, count("SELECT COUNT(*) FROM Questionnaire"));
		assertEquals(1, count("SELECT COUNT(*) FROM Tour"));
		// a tour whose date comes in another form is kept without it
		post("/tour/mcreate", "{\"tourId\":2,\"name\":\"Tournee Oran\",\"date\":\"2026-12-18\",\"entities\":{}}");
		sync(new TourSyncAdapter(context, true), SyncPlugin.TOUR_AUTHORITY, new Bundle());
		// The date arrives as yyyy-MM-dd, a form the adapter does not store, so the row is kept
		// with a null date.
		assertEquals(1, count("SELECT COUNT(*) FROM Tour WHERE tourId = 2 AND date IS NULL"));
	}

	@Test
	public void entitiesUploadThenDownload() throws Exception {
		ContentValues local = new ContentValues();
		local.put("uuid", "e-new");
		local.put("typeId", 1);
		local.put("json", "{\"11\":\"Kiosque\"}");
		local.put("synch", false);
		// The row is inserted straight into the table with synch false, which marks it as not yet
		// sent.
		Cache.openDatabase().insert("Entity", null, local);
		EntitySyncAdapter adapter = new EntitySyncAdapter(RuntimeEnvironment.getApplication(), true);

		sync(adapter, SyncPlugin.ENTITY_AUTHORITY, upload());
		// The upload stores the server-assigned id 3 and marks the row sent; the count stays 1
		// because an upload run downloads nothing.
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE uuid = 'e-new' AND synch = 1 AND entityId = 3"));
		assertEquals(1, count("SELECT COUNT(*) FROM Entity"));
		// The server already held two entities, so the uploaded one is the third item, at index 2.
		assertEquals("e-new", held(server, account, "entity").get(2).getAsJsonObject().get("uuid").getAsString());
		// An upload run leaves the last-sync time at 0; only downloads set it.
		assertEquals(0L, (long) SyncPlugin.ENTITY_LAST_SYNC.get());

		sync(adapter, SyncPlugin.ENTITY_AUTHORITY, new Bundle());
		// The download adds the server's two other entities to the local one, giving 3 rows.
		assertEquals(3, count("SELECT COUNT(*) FROM Entity"));
		assertTrue(SyncPlugin.ENTITY_LAST_SYNC.get() > 0);
		assertEquals(false, SyncPlugin.ENTITY_SYNC_ERROR.get());
	}

	@Test
	public void failedUploadAndOldestSyncTimeShowOnTheMenu() throws Exception {
		// The three last-sync times are oldest plus 2 hours, oldest, and oldest plus 1 hour, so
		// TYPE_LAST_SYNC is the earliest of them.
		long oldest = 1767225600000L;
		SyncPlugin.ENTITY_LAST_SYNC.set(oldest + 7200000);
		SyncPlugin.TYPE_LAST_SYNC.set(oldest);
		SyncPlugin.QUEST_LAST_SYNC.set(oldest + 3600000);
		ContentValues local = new ContentValues();
		local.put("uuid", "e-new");
		local.put("typeId", 1);
		local.put("synch", false);
		Cache.openDatabase().insert("Entity", null, local);
		// With the server stopped, the upload's HTTP call fails.
		server.stop();

		sync(new EntitySyncAdapter(RuntimeEnvironment.getApplication(), true), SyncPlugin.ENTITY_AUTHORITY, upload());
		assertTrue(SyncPlugin.ENTITY_SYNC_ERROR.get());
		// The failed upload leaves the row unsent, so a later sync will retry it.
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE synch = 0"));
		MenuNewActivity menu = Robolectric.buildActivity(MenuNewActivity.class).setup().get();
		ListView drawer = menu.findViewById(R.id.list_drawer);
		// Drawer item 5 is the sync status line, built after the failure so it reads the current
		// preferences.
		View line = drawer.getAdapter().getView(5, null, drawer);
		// The line shows the earliest stored last-sync time, formatted in the device locale; kk
		// gives hours 1 to 24.
		assertEquals("Dernière synchronisation le\n" + new SimpleDateFormat("dd/MM/yyyy à kk:mm", menu.getResources().getConfiguration().locale).format(new Date(oldest)),
				((TextView) line.findViewById(R.id.textID)).getText().toString());
		// The sync error flag swaps the line's icon for the problem icon.
		assertEquals(R.drawable.ic_report_problem, shadowOf(line.findViewById(R.id.imgID).getBackground()).getCreatedFromResId());
		// Restarts the server so tearDown has a running server to stop.
		server = TestServer.start();
	}

	@Test
	public void eventsUploadAtTheirHourThenDownload() throws Exception {
		java.util.Calendar at = java.util.Calendar.getInstance();
		// Calendar months count from 0, so 11 is December: the event begins on 18 December 2026 at
		// 14:30:00 local time.
		at.set(2026, 11, 18, 14, 30, 0);
		ContentValues local = new ContentValues();
		local.put("title", "Livraison");
		local.put("begin", at.getTimeInMillis());
		// The event ends 3,600,000 ms, one hour, after it begins.
		local.put("end", at.getTimeInMillis() + 3600000);
		local.put("userId", 1);
		local.put("synch", false);
		Cache.openDatabase().insert("Event", null, local);
		// a second appointment at the entity of the server's task 1
		local.put("entityUUID", "e-0001");
		// The same ContentValues is reused, so the second row equals the first apart from its
		// entityUUID.
		Cache.openDatabase().insert("Event", null, local);
		CalendarSyncAdapter adapter = new CalendarSyncAdapter(RuntimeEnvironment.getApplication(), true);

		// the sync ends with the server ids stored, before any download
		sync(adapter, SyncPlugin.CALENDAR_AUTHORITY, upload());
		// The server already held task 1, so the two uploads get ids 2 and 3.
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE synch = 1 AND eventId = 2"));
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE synch = 1 AND eventId = 3"));
		assertEquals(3, held(server, account, "tasks").size());
		// Index 1 is the first uploaded event; the begin time is sent as dd/MM/yyyy HH:mm:ss, so
		// 14:30 becomes "18/12/2026 14:30:00".
		JsonObject sent = held(server, account, "tasks").get(1).getAsJsonObject();
		assertEquals("18/12/2026 14:30:00", sent.get("dateD").getAsString());

		sync(adapter, SyncPlugin.CALENDAR_AUTHORITY, new Bundle());
		// The download brings the server's task 1 into the local table.
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE eventId = 1 AND title = 'Visite Superette El Amel'"));
		assertTrue(SyncPlugin.EVENT_LAST_SYNC.get() > 0);
		// task 1 changed on the server replaces the stored row
		post("/tasks/mcreate", "{\"eventId\":1,\"title\":\"Visite reportee\",\"start\":\"12/17/2026 11:00\",\"end\":\"12/17/2026 12:00\"}");
		sync(adapter, SyncPlugin.CALENDAR_AUTHORITY, new Bundle());
		// The changed task replaces its row instead of adding a second one with eventId 1.
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE eventId = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE eventId = 1 AND title = 'Visite reportee'"));
	}

	@Test
	public void surveysUploadThenDownload() throws Exception {
		String uuid = UuidConverter.randomUUID();
		ContentValues local = new ContentValues();
		local.put("uuid", uuid);
		local.put("questId", 1);
		local.put("json", "{\"21\":true}");
		local.put("synch", false);
		local.put("valid", true);
		// The first survey is complete and unsent, so the upload run must send it.
		Cache.openDatabase().insert("Survey", null, local);
		// a sent survey that the server no longer holds
		local.put("uuid", UuidConverter.randomUUID());
		// The second row is already marked sent and is never posted to the server.
		local.put("synch", true);
		Cache.openDatabase().insert("Survey", null, local);
		SurveySyncAdapter adapter = new SurveySyncAdapter(RuntimeEnvironment.getApplication(), true);
		Bundle upload = new Bundle();
		// The literal key "upload" is the value of ContentResolver.SYNC_EXTRAS_UPLOAD, the key the
		// upload helper sets.
		upload.putBoolean("upload", true);

		sync(adapter, SyncPlugin.SURVEY_AUTHORITY, upload);
		// After the upload both rows are marked sent: the new one by the upload, the other because
		// it already was.
		assertEquals(2, count("SELECT COUNT(*) FROM Survey WHERE synch = 1"));
		assertEquals(uuid, held(server, account, "survey").get(0).getAsJsonObject().get("uuid").getAsString());
		// As with entities, the upload run sets no last-sync time.
		assertEquals(0L, (long) SyncPlugin.SURVEY_LAST_SYNC.get());

		sync(adapter, SyncPlugin.SURVEY_AUTHORITY, new Bundle());
		assertTrue(SyncPlugin.SURVEY_LAST_SYNC.get() > 0);
		// The download keeps the survey the server holds.
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE uuid = '" + uuid + "'"));
		// The sent survey that the server does not hold is removed locally, leaving one row.
		assertEquals(1, count("SELECT COUNT(*) FROM Survey"));
	}

	@Test
	public void filesUploadAndAreMarkedSent() throws Exception {
		// The adapter reads the bytes from the files directory by the name stored in the FileModel
		// row, so the file must exist before the sync.
		Files.write(new File(GeoContactUtil.getFilesDir(), "photo1.jpg").toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
		ContentValues local = new ContentValues();
		local.put("name", "photo1.jpg");
		local.put("sync", false);
		Cache.openDatabase().insert("FileModel", null, local);

		// An empty Bundle is enough here: this run sends pending files without the upload extra.
		sync(new FileSyncAdapter(RuntimeEnvironment.getApplication(), true), SyncPlugin.FILE_AUTHORITY, new Bundle());
		assertEquals(1, count("SELECT COUNT(*) FROM FileModel WHERE sync = 1"));
		// The bytes are read back through the server's getFile endpoint with the account's token,
		// which proves the upload reached the server.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/entity/getFile?name=photo1.jpg").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "Bearer"));
		assertEquals("jpeg bytes", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void fencesAndRoutesDownloadWithTheRouteMap() throws Exception {
		sync(new FenceSyncAdapter(RuntimeEnvironment.getApplication(), true), SyncPlugin.FENCE_AUTHORITY, new Bundle());
		// The fence row is stored after onPerformSync returns, so the test polls until it exists.
		TestServer.until(() -> count("SELECT COUNT(*) FROM GeoFence") == 1);
		assertEquals(1, count("SELECT COUNT(*) FROM GeoFence WHERE name = '1' AND geojson LIKE '%MultiPolygon%'"));

		// a failed map download stores no route, so the next sync asks for it again
		new RouteSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, new Bundle(), SyncPlugin.ROUTE_AUTHORITY, null, new SyncResult());
		// The map download runs after onPerformSync has returned and reads the host then, so this
		// unknown path makes it fail and log under the OBF tag.
		GeoContactUtil.HOST_ADDRESS_PREF.set("http://127.0.0.1:" + server.port() + "/gone");
		TestServer.until(() -> !ShadowLog.getLogsForTag("OBF").isEmpty());
		assertEquals(0, count("SELECT COUNT(*) FROM Route"));
		// Restores the real host for the route sync that follows.
		GeoContactUtil.HOST_ADDRESS_PREF.set("http://127.0.0.1:" + server.port());

		// route 13, deleted on the server, goes with its map file
		new Route("13", 1767225600000L).save();
		File deleted = new File(GeoContactUtil.getRootFolder(), "13.obf");
		Files.write(deleted.toPath(), "route 13".getBytes(StandardCharsets.UTF_8));
		sync(new RouteSyncAdapter(RuntimeEnvironment.getApplication(), true), SyncPlugin.ROUTE_AUTHORITY, new Bundle());
		File map = new File(GeoContactUtil.getRootFolder(), "12.obf");
		// The map file and the route row appear asynchronously, so the test waits for both.
		TestServer.until(() -> map.exists() && count("SELECT COUNT(*) FROM Route") == 1);
		assertEquals(1, count("SELECT COUNT(*) FROM Route WHERE name = '12' AND timestamp = 1767225600000"));
		// Route 13 is not among the server's routes, so its row and its map file are both removed.
		assertFalse(deleted.exists());
		assertEquals("route 12 placeholder", new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
	}

	/** Runs the adapter on a background thread as the system does, then lets the looper deliver. */
	public static SyncResult sync(AbstractThreadedSyncAdapter adapter, Account account, String authority, Bundle extras) throws Exception {
		SyncResult result = new SyncResult();
		TestServer.inBackground(() -> {
			// The provider client passed in is null, so an adapter run through this helper must
			// not depend on it.
			adapter.onPerformSync(account, extras, authority, null, result);
			return null;
		});
		return result;
	}

	/**
	 * Binds the account signed in by setUp.
	 */
	private SyncResult sync(AbstractThreadedSyncAdapter adapter, String authority, Bundle extras) throws Exception {
		return sync(adapter, account, authority, extras);
	}

	public static long count(String sql) {
		// longForQuery returns the first column of the first row, so each query must be a
		// single-value SELECT such as COUNT(*).
		return DatabaseUtils.longForQuery(Cache.openDatabase(), sql, null);
	}

	/** What the server holds of a collection, read through its getChanges envelope. */
	public static JsonArray held(Server server, Account account, String collection) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + collection + "/getChanges").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "Bearer"));
		// The request body is an empty JSON object, so the request carries no client state; the
		// reply's toGet array is what the tests treat as the whole collection.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("{}".getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("toGet");
	}

	private void post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "Bearer"));
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// A non-200 reply fails the test at this point, before any sync depends on the posted
		// data.
		assertEquals(200, c.getResponseCode());
	}

	private static Bundle upload() {
		Bundle extras = new Bundle();
		// SYNC_EXTRAS_UPLOAD set to true steers the adapters into their upload path.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		return extras;
	}
}
