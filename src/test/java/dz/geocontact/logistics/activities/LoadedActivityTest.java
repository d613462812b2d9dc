/*
 * Runs the load screen against a local test server: a driver signs in, the screen fetches the
 * load, and validating it turns its lots into warehouse rows. Each test starts its own server and
 * stores it in a field so the @After method can stop it even when an assertion fails. A second
 * screen opened after a successful validation is refused, and a load that was never fetched or
 * whose validation fails leaves the warehouse empty.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.Warehouse;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class LoadedActivityTest {

	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theLoadIsFetchedAndValidatedIntoStockAndRefusedWhileStockRemains() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");

		LoadedActivity screen = Robolectric.buildActivity(LoadedActivity.class).setup().visible().get();
		ListView lots = (ListView) screen.findViewById(R.id.listView);
		// The fetch is asynchronous, so the test waits until the adapter exists and holds both
		// lots before reading the screen.
		TestServer.until(() -> lots.getAdapter() != null && lots.getAdapter().getCount() == 2);
		List<String> shown = Screens.texts(screen.findViewById(android.R.id.content));
		assertTrue(shown.toString(), shown.containsAll(List.of("17/12/2026", "Yaourt nature", "L-YAO-1", "100.0", "Lait 1L", "50.0")));
		// The load fetched from the server is stored locally, and its reference is read back from
		// the row that has a load date.
		assertEquals("CH-2026-001", new Select().from(Loaded.class).where(Loaded.LOADED_DATE + " IS NOT NULL").executeSingle().getRefLoad());

		screen.findViewById(R.id.btnValidate).performClick();
		// Validation answers asynchronously; the screen finishing marks that it is done.
		TestServer.until(screen::isFinishing);
		assertEquals("load 1 VALIDATED", ShadowToast.getTextOfLatestToast());
		List<Warehouse> stock = new Select().from(Warehouse.class).execute();
		assertEquals(2, stock.size());
		// Warehouse rows print as lot reference and quantity, and keep the order of the load's
		// lots.
		assertEquals("L-YAO-1/100.0", stock.get(0).toString());
		assertEquals(Long.valueOf(1), stock.get(0).getProductID());
		assertEquals("L-LAI-1/50.0", stock.get(1).toString());

		// A fresh screen after validation shows the empty-list toast, stays open and adds no rows,
		// so stock is counted only once.
		LoadedActivity again = Robolectric.buildActivity(LoadedActivity.class).setup().get();
		again.findViewById(R.id.btnValidate).performClick();
		assertEquals("list de chargement est Vide", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertEquals(2, new Select().from(Warehouse.class).execute().size());
	}

	@Test
	public void withoutALoadOrWhenTheValidationFailsNoStockIsMade() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");
		// Stopping the server right after sign-in makes the fetch fail, so this screen has no load
		// to validate.
		server.stop();
		LoadedActivity empty = Robolectric.buildActivity(LoadedActivity.class).setup().get();
		empty.findViewById(R.id.btnValidate).performClick();
		assertEquals("list de chargement est Vide", ShadowToast.getTextOfLatestToast());
		// A failed fetch stores no Loaded row.
		assertTrue(new Select().from(Loaded.class).execute().isEmpty());

		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");
		LoadedActivity screen = Robolectric.buildActivity(LoadedActivity.class).setup().get();
		ListView lots = (ListView) screen.findViewById(R.id.listView);
		TestServer.until(() -> lots.getAdapter() != null);
		// The lots are on screen, but stopping the server now makes the validation request fail.
		server.stop();
		screen.findViewById(R.id.btnValidate).performClick();
		// The progress dialog closing marks the end of the failed request; the screen must stay
		// open and no stock may be written.
		TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
		assertTrue(new Select().from(Warehouse.class).execute().isEmpty());
	}
}
