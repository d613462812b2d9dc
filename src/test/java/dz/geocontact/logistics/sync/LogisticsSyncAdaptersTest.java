/*
 * Runs each logistics sync adapter through the shared sync helper, against a local test server the
 * driver signed in to. Local tables are checked with count(), and the records the server stores
 * are checked with held(). Download adapters must fill their tables and set their last-sync value.
 * Order, payment and delivery uploads must send valid rows and keep rows whose products field is
 * empty. A fresh server and account are made before each test, and the server is stopped after.
 */
package dz.geocontact.logistics.sync;

import static dz.geocontact.sync.SyncAdaptersTest.count;
import static dz.geocontact.sync.SyncAdaptersTest.held;
import static dz.geocontact.sync.SyncAdaptersTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.Cache;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dz.geocontact.TestServer;
import dz.geocontact.logistics.sync.client.ClientSyncAdapter;
import dz.geocontact.logistics.sync.deliveryProduct.DeliveryProductSyncAdapter;
import dz.geocontact.logistics.sync.entreprise.EntrepriseSyncAdapter;
import dz.geocontact.logistics.sync.orderProduct.OrderProductSyncAdapter;
import dz.geocontact.logistics.sync.payment.PaymentSyncAdapter;
import dz.geocontact.logistics.sync.product.ProductSyncAdapter;
import dz.geocontact.logistics.sync.roleMobileUser.UserRoleMobileSyncAdapter;
import dz.geocontact.sync.SyncPlugin;
import server.Server;

/** The logistics sync adapters run as the system runs them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LogisticsSyncAdaptersTest {

	private Server server;
	private Account account;
	/**
	 * Robolectric's application context, handed to every adapter constructor.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		account = TestServer.signIn(server, "driver", "driver-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadsFillTablesAndStoreTimestamps() throws Exception {
		// After each download, the row count is fixed by the test server's data, and the matching
		// LAST_SYNC value moving above zero shows the adapter recorded a timestamp.
		sync(new ClientSyncAdapter(context, true), account, SyncPlugin.CLIENT_AUTHORITY, new Bundle());
		assertEquals(2, count("SELECT COUNT(*) FROM Client"));
		assertTrue(SyncPlugin.CLIENT_LAST_SYNC.get() > 0);
		sync(new ProductSyncAdapter(context, true), account, SyncPlugin.PRODUCT_AUTHORITY, new Bundle());
		assertEquals(2, count("SELECT COUNT(*) FROM ProductCRM"));
		assertTrue(SyncPlugin.PRODUCT_LAST_SYNC.get() > 0);
		sync(new EntrepriseSyncAdapter(context, true), account, SyncPlugin.ENTREPRISE_AUTHORITY, new Bundle());
		assertEquals(1, count("SELECT COUNT(*) FROM Entreprises"));
		assertTrue(SyncPlugin.ENTREPRISE_LAST_SYNC.get() > 0);
		sync(new UserRoleMobileSyncAdapter(context, true), account, SyncPlugin.ROLE_MOBILE, new Bundle());
		assertEquals(1, count("SELECT COUNT(*) FROM UserRoleMobile"));
		assertTrue(SyncPlugin.USER_MOBILE_ROLE_LAST_SYNC.get() > 0);
	}

	@Test
	public void ordersUploadThenDownload() throws Exception {
		// An order created on the device: orderID 0 and synch false mark it as not yet sent.
		ContentValues local = new ContentValues();
		local.put("orderID", 0);
		local.put("clientID", 2);
		local.put("clientUuid", "c-0002");
		local.put("status", "NEW");
		local.put("products", "[{\"productID\":2,\"price\":50,\"quantity\":3}]");
		local.put("total", 163.5f);
		local.put("uuid", "o-new");
		local.put("synch", false);
		Cache.openDatabase().insert("OrderProduct", null, local);
		// an order whose products do not parse is kept unsent
		local.remove("orderID");
		// The first row's values are reused, so this row differs only in products, uuid and the
		// removed orderID.
		local.put("products", "");
		local.put("uuid", "o-bad");
		Cache.openDatabase().insert("OrderProduct", null, local);

		sync(new OrderProductSyncAdapter(context, true), account, SyncPlugin.ORDER_PRODUCT_AUTHORITY, new Bundle());
		// The sent order takes orderID 2 from the server and synch 1, while the order with empty
		// products stays at synch 0.
		assertEquals(1, count("SELECT COUNT(*) FROM OrderProduct WHERE uuid = 'o-new' AND orderID = 2 AND synch = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM OrderProduct WHERE uuid = 'o-bad' AND synch = 0"));
		// Three rows: the two inserted here plus the order the server already held, which the
		// download brings back after the upload.
		assertEquals(3, count("SELECT COUNT(*) FROM OrderProduct"));
		// The server now holds two orders, with the uploaded one last at index 1.
		assertEquals(2, held(server, account, "orderC").size());
		assertEquals("o-new", held(server, account, "orderC").get(1).getAsJsonObject().get("uuid").getAsString());
		assertTrue(SyncPlugin.ORDER_PRODUCT_LAST_SYNC.get() > 0);
	}

	@Test
	public void paymentsAndDeliveriesUploadAndLeave() throws Exception {
		// Payment rows carry no synch flag; a sent payment is instead expected to disappear from
		// the table.
		ContentValues payment = new ContentValues();
		payment.put("clientID", 1);
		payment.put("uuid", "p-new");
		payment.put("value", 1200.0);
		Cache.openDatabase().insert("Payment", null, payment);
		ContentValues delivery = new ContentValues();
		delivery.put("orderUuid", "o-0001");
		delivery.put("clientID", 1);
		delivery.put("total", 476f);
		delivery.put("products", "[{\"productID\":1,\"price\":40,\"quantity\":10}]");
		delivery.put("uuid", "d-new");
		Cache.openDatabase().insert("DeliveryProduct", null, delivery);
		// a delivery whose products do not parse is kept unsent
		delivery.put("products", "");
		delivery.put("uuid", "d-bad");
		Cache.openDatabase().insert("DeliveryProduct", null, delivery);

		// Sent payments and deliveries are removed locally, so success shows as counts dropping to
		// zero rather than as a flag.
		sync(new PaymentSyncAdapter(context, true), account, SyncPlugin.PAYMENT_AUTHORITY, new Bundle());
		sync(new DeliveryProductSyncAdapter(context, true), account, SyncPlugin.DELIVERY_AUTHORITY, new Bundle());
		// Summing both counts lets one wait cover the payment and the valid delivery.
		TestServer.until(() -> count("SELECT COUNT(*) FROM Payment") + count("SELECT COUNT(*) FROM DeliveryProduct WHERE uuid = 'd-new'") == 0);
		assertEquals(0, count("SELECT COUNT(*) FROM Payment") + count("SELECT COUNT(*) FROM DeliveryProduct WHERE uuid = 'd-new'"));
		// The delivery with empty products stays local and never reaches the server, which holds
		// only one delivery.
		assertEquals(1, count("SELECT COUNT(*) FROM DeliveryProduct WHERE uuid = 'd-bad'"));
		assertEquals(1, held(server, account, "delivery").size());
		JsonArray payments = held(server, account, "payment");
		assertEquals(1200.0, payments.get(0).getAsJsonObject().get("value").getAsDouble(), 0);
		assertEquals("o-0001", held(server, account, "delivery").get(0).getAsJsonObject().get("orderUuid").getAsString());
	}
}
