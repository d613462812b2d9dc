/*
 * Drives the truck-unload screen against a local test server. Stock rows and a Loaded row are
 * seeded in the local database, the warehouse spinner's adapter is awaited, then the validate
 * button and the confirmation dialog's positive button trigger the unload. The first test checks
 * that both local tables are emptied and that the server holds the unload with its lots. The
 * second checks the empty-stock toast, and that with the server stopped the request fails, the
 * stock is kept and the screen stays open. Each test starts its own server in the shared field,
 * which stop() shuts down after it.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class UnloadActivityTest {

	private Server server;

	/**
	 * Runs after each test and stops the server that test started, so the next test can start its
	 * own.
	 */
	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Saves one Warehouse row: one lot of a product held on the truck, with its reference and
	 * quantity.
	 */
	private static void stock(long lotID, long productID, String lotRef, float quantity) {
		Warehouse w = new Warehouse();
		w.setLotID(lotID);
		w.setProductID(productID);
		w.setLotRef(lotRef);
		w.setQuantity(quantity);
		w.save();
	}

	@Test
	public void theTrucksStockIsSentBackToTheChosenWarehouse() throws Exception {
		server = TestServer.start();
		Account account = TestServer.signIn(server, "driver", "driver-pass");
		Product p = new Product();
		p.setProductId(1L);
		p.setName("Yaourt nature");
		p.save();
		// Only product 1 gets a Product row with a name; the second lot's product 2 has none, yet
		// the screen is still expected to show "2" and "12.5" for it.
		stock(1, 1, "L-YAO-1", 60);
		stock(2, 2, "L-LAI-1", 12.5f);
		new Loaded().save();

		UnloadActivity screen = Robolectric.buildActivity(UnloadActivity.class).setup().visible().get();
		Spinner warehouses = (Spinner) screen.findViewById(R.id.warehouse_spinner);
		// The spinner has no adapter until the warehouse list is in, so texts are read only after
		// waiting for it.
		TestServer.until(() -> warehouses.getAdapter() != null);
		List<String> shown = Screens.texts(screen.findViewById(android.R.id.content));
		// The list's toString is the failure message, so a failing run prints every text the
		// screen showed.
		assertTrue(shown.toString(), shown.containsAll(List.of("Depot central", "Yaourt nature", "L-YAO-1", "60.0", "2", "12.5")));

		screen.findViewById(R.id.btnValidate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.until(screen::isFinishing);
		assertTrue(screen.isFinishing());
		// A successful unload clears the local stock and the Loaded marker.
		assertTrue(new Select().from(Warehouse.class).execute().isEmpty());
		assertTrue(new Select().from(Loaded.class).execute().isEmpty());

		// Reads back what the server stored through its /unload/getAll endpoint, sending the
		// bearer token the sign-in cached in AccountManager for this account.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/unload/getAll").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "Bearer"));
		JSONArray unloads;
		// The \A delimiter makes Scanner.next() return the whole response body as a single token.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			unloads = new JSONArray(s.next());
		}
		assertEquals(1, unloads.length());
		JSONObject unload = unloads.getJSONObject(0);
		assertEquals(1, unload.getLong("warehouseID"));
		assertEquals(2, unload.getJSONArray("lots").length());
		// The assertions expect the lots in the order they were stocked, so index 1 is the second
		// lot, L-LAI-1.
		JSONObject lot = unload.getJSONArray("lots").getJSONObject(1);
		assertEquals("L-LAI-1", lot.getString("lotRef"));
		assertEquals(2, lot.getLong("lotID"));
		assertEquals(2, lot.getLong("productID"));
		assertEquals(12.5, lot.getDouble("quantity"), 0);
	}

	@Test
	public void nothingIsSentWithoutStockAndTheStockStaysWhenTheUnloadFails() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");
		UnloadActivity empty = Robolectric.buildActivity(UnloadActivity.class).setup().get();
		Spinner none = (Spinner) empty.findViewById(R.id.warehouse_spinner);
		TestServer.until(() -> none.getAdapter() != null);
		// With no Warehouse rows, validate only shows a toast and never opens the confirmation
		// dialog.
		empty.findViewById(R.id.btnValidate).performClick();
		assertEquals("Le stock du camion est vide", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		stock(1, 1, "L-YAO-1", 60);
		UnloadActivity screen = Robolectric.buildActivity(UnloadActivity.class).setup().get();
		Spinner warehouses = (Spinner) screen.findViewById(R.id.warehouse_spinner);
		TestServer.until(() -> warehouses.getAdapter() != null);
		// Stopping the server after the warehouse list has loaded makes only the unload request
		// itself fail.
		server.stop();
		screen.findViewById(R.id.btnValidate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the connection-error toast, then checks that the single lot survives and the
		// screen does not finish.
		TestServer.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Veuillez"));
		assertEquals("Veuillez vérifier votre connexion internet !", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new Select().from(Warehouse.class).execute().size());
		assertFalse(screen.isFinishing());
	}
}
