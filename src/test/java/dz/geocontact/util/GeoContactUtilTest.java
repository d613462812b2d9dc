/*
 * Runs GeoContactUtil against a local TestServer and the Robolectric database. A blocking JSON
 * request must give null before sign-in and the server's reply after it. deleteDB must empty the
 * model tables and bring the sync timestamps back to zero.
 */
package dz.geocontact.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dz.geocontact.TestServer;
import dz.geocontact.sync.SyncPlugin;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class GeoContactUtilTest {

	@Test
	public void blockingRequestCarriesTheBearerToken() throws Exception {
		Server server = TestServer.start();
		// The finally block stops the server even when an assertion fails.
		try {
			final JSONObject body = new JSONObject().put("timestamp", 0).put("ids", new JSONArray());
			// Without a prior signIn the request yields null. After signIn, the same body gets a
			// reply whose toGet list starts with the type named Magasin.
			assertNull(TestServer.inBackground(() -> GeoContactUtil.BlockingJsonReq(ConstantsUtil.getTypeChanges(), body)));

			TestServer.signIn(server, "agent", "agent-pass");
			JSONObject reply = TestServer.inBackground(() -> GeoContactUtil.BlockingJsonReq(ConstantsUtil.getTypeChanges(), body));
			assertEquals("Magasin", reply.getJSONArray("toGet").getJSONObject(0).getString("name"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void deleteDBEmptiesTheTablesAndResetsTheSyncTimes() {
		String[] tables = { "Entity", "EntityType", "Survey", "Questionnaire", "Event", "GPSStatus" };
		for (String table : tables) {
			// DEFAULT VALUES inserts one row with every column at its default, which makes each
			// table non-empty without naming its columns.
			ActiveAndroid.getDatabase().execSQL("INSERT INTO " + table + " DEFAULT VALUES");
		}
		// Each timestamp is set to 5 so that the zeros checked afterwards can only come from
		// deleteDB.
		SyncPlugin.ENTITY_LAST_SYNC.set(5L);
		SyncPlugin.TYPE_LAST_SYNC.set(5L);
		SyncPlugin.QUEST_LAST_SYNC.set(5L);
		SyncPlugin.EVENT_LAST_SYNC.set(5L);
		SyncPlugin.SURVEY_LAST_SYNC.set(5L);
		SyncPlugin.TOUR_LAST_SYNC.set(5L);
		SyncPlugin.FENCE_LAST_SYNC.set(5L);
		SyncPlugin.ORDER_LAST_SYNC.set(5L);

		GeoContactUtil.deleteDB();

		for (String table : tables) {
			// The table name is the assertion message, so a failure names the table that kept
			// rows.
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), table));
		}
		// ENTITY_LAST_SYNC, TYPE_LAST_SYNC and QUEST_LAST_SYNC are not read directly; only
		// getLastSync's result is checked for them.
		assertEquals(0L, (long) SyncPlugin.getLastSync());
		assertEquals(0L, (long) SyncPlugin.EVENT_LAST_SYNC.get());
		assertEquals(0L, (long) SyncPlugin.SURVEY_LAST_SYNC.get());
		assertEquals(0L, (long) SyncPlugin.TOUR_LAST_SYNC.get());
		assertEquals(0L, (long) SyncPlugin.FENCE_LAST_SYNC.get());
		assertEquals(0L, (long) SyncPlugin.ORDER_LAST_SYNC.get());
	}
}
