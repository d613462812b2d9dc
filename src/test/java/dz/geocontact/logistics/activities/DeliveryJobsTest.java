/*
 * Drives an order through the delivery screens with the local database. order() saves a five-unit
 * order, openLine() picks the first client in the orders list and opens the dialog of the order's
 * first line, and deliver() fills in quantity and lot and confirms. SaleJobsTest.fixtures()
 * supplies the client, product and lot the assertions count on, and the static helpers here are
 * reused by other tests. Each test checks the order status, the quantity left, the lot stock, the
 * saved delivery rows and the client's balance, on both the plain and the printer delivery
 * screens.
 */
package dz.geocontact.logistics.activities;

import static dz.geocontact.logistics.activities.PaymentReturnJobsTest.page;
import static dz.geocontact.logistics.activities.SaleJobsTest.fixtures;
import static dz.geocontact.logistics.activities.SaleJobsTest.idle;
import static dz.geocontact.logistics.activities.SaleJobsTest.positive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.device.PrinterManager;
import android.graphics.Color;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.PrintBillDeliveryService;

/** An order delivered from the lots, in part then in full, through the orders list. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {

	/**
	 * Five units at 35 each give the total of 175; status NEW and quantityLeft 5 are what the
	 * delivery starts from when it computes the remainder.
	 */
	static OrderProduct order() {
		OrderProduct o = new OrderProduct();
		o.setClientID(5L);
		o.setClientUuid("c-5");
		o.setStatus("NEW");
		o.setProducts("[{\"productID\":1,\"price\":35,\"quantity\":5,\"quantityLeft\":5}]");
		o.setTotal(175f);
		o.setUuid("o-1");
		o.save();
		return o;
	}

	/** Opens the client's order from the list and delivers quantity from the lot; returns the delivery screen. */
	static Activity deliver(String quantity) {
		Activity a = openLine();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.nbValue)).setText(quantity);
		// Clicking the lot spinner shows a list dialog, and idle() lets it appear before it is
		// fetched as the latest dialog.
		d.findViewById(R.id.spinner_lots).performClick();
		idle();
		android.app.AlertDialog lots = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		lots.getListView().performItemClick(null, 0, 0);
		positive(lots);
		// Validates the line and then the whole delivery; the idle() after it runs the posted work
		// so the saves are done before the caller reads the database.
		d.findViewById(R.id.btnValidate).performClick();
		a.findViewById(R.id.okDelivery).performClick();
		idle();
		return a;
	}

	/** Opens the client's order from the list and the dialog of its first line; returns the delivery screen. */
	static Activity openLine() {
		// Once the activity is set up, the first client is picked by calling the dropdown's click
		// listener for position 0 directly, with no text typed.
		OrdersListActivity list = Robolectric.setupActivity(OrdersListActivity.class);
		((AutoCompleteTextView) list.findViewById(R.id.sp_client)).getOnItemClickListener().onItemClick(null, null, 0, 0);
		ListView orders = list.findViewById(R.id.listView);
		// Robolectric's ListView has no rows until populateItems(), and performItemClick(0) needs
		// a row to click.
		shadowOf(orders).populateItems();
		shadowOf(orders).performItemClick(0);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The list starts either DeliveryActivity or DeliveryPrinterActivity depending on the
		// device, so the class comes from the intent.
		Activity a = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
		ListView lines = a.findViewById(R.id.listView);
		shadowOf(lines).populateItems();
		shadowOf(lines).performItemClick(0);
		idle();
		return a;
	}

	/** The first line, with its lot chosen, drawn into a row left coloured by another line: the colour is gone. */
	static void recycledRowCleared(Activity a) {
		ListView lines = a.findViewById(R.id.listView);
		// A row given a red background is passed back as convertView; a null background afterwards
		// shows the adapter resets reused rows.
		View recycled = lines.getAdapter().getView(0, null, lines);
		recycled.setBackgroundColor(Color.RED);
		assertNull(lines.getAdapter().getView(0, recycled, lines).getBackground());
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a test failure, so callers need not declare a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void orderDeliveredInPartThenInFull() throws Exception {
		Client c = fixtures();
		OrderProduct o = order();
		// Delivering 2 of the 5 units leaves quantityLeft at 3 and marks the order
		// PARTIAL_DELIVERED.
		Activity a = deliver("2");
		assertTrue(a instanceof DeliveryActivity);
		o = OrderProduct.load(OrderProduct.class, o.getId());
		assertEquals("PARTIAL_DELIVERED", o.getStatus());
		assertEquals(3.0, new JSONArray(o.getProducts()).getJSONObject(0).getDouble("quantityLeft"), 0.001);
		// The lot goes from 10 to 8.
		assertEquals(8f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		JSONObject line = new JSONArray(new Select().from(DeliveryProduct.class).<DeliveryProduct>executeSingle().getProducts()).getJSONObject(0);
		assertEquals(2.0, line.getDouble("quantity"), 0.001);
		// The balance grows by the delivered value, 2 × 35 = 70, and reaches 170.
		assertEquals(170.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
		recycledRowCleared(a);
		// Confirming the last dialog ends the delivery screen.
		positive(ShadowDialog.getLatestDialog());
		assertTrue(a.isFinishing());

		// The remaining 3 units complete the order: status DELIVERED, lot 8 − 3 = 5, a second
		// delivery row, and balance 170 + 3 × 35 = 275.
		deliver("3");
		o = OrderProduct.load(OrderProduct.class, o.getId());
		assertEquals("DELIVERED", o.getStatus());
		assertEquals(5f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		assertEquals(2, new Select().from(DeliveryProduct.class).execute().size());
		assertEquals(275.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	@Test
	public void printerDeviceDeliversAndPrintsTicket() {
		// Printed pages sit in a static list shared across tests, so the list is emptied before
		// this ticket is read.
		PrinterManager.getPrintedPages().clear();
		// Manufacturer "unknown" with model SQ27 selects the printer variant of the delivery
		// screen.
		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("SQ27");
		fixtures();
		order();
		Activity a = deliver("2");
		assertTrue(a instanceof DeliveryPrinterActivity);
		recycledRowCleared(a);
		Dialog printDialog = ShadowDialog.getLatestDialog();
		printDialog.onBackPressed(); // only its buttons close it, so the delivery is not saved twice
		assertTrue(printDialog.isShowing());
		positive(printDialog);
		// The print service's started intent is taken and run by hand, because Robolectric does
		// not run started services on its own.
		Intent print = PaymentReturnJobsTest.started(a, PrintBillDeliveryService.class);
		Robolectric.buildIntentService(PrintBillDeliveryService.class, print).create().handleIntent();
		String ticket = page();
		assertTrue(ticket, ticket.contains("Epicerie Nour"));
		assertTrue(ticket, ticket.contains("Yaourt"));
		// 70.0 is the delivered 2 × 35.
		assertTrue(ticket, ticket.contains("Montant a payé : 70.0"));
		// a line with an empty lot prints too
		Robolectric.buildIntentService(PrintBillDeliveryService.class, print.putExtra("produitL", "Lait     1.0     _-_")).create().handleIntent();
		// The quantity is printed with two decimals.
		assertTrue(page(), page().contains("Lait  1.00"));
	}

	@Test
	public void deliveryOverCreditLimitAsksForPaymentAndSavesNothing() {
		Client c = fixtures();
		// Delivering 70 more would lift the balance to 170, above this 150 limit, so a payment
		// dialog comes up instead of the save.
		c.setCreditLimit(150.0);
		c.save();
		OrderProduct o = order();
		deliver("2");
		android.support.v7.app.AlertDialog pay = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) pay.findViewById(R.id.payment_value)).setText("50");
		// After a payment of 50 the order stays NEW, no delivery row exists and the lot keeps all
		// 10 units. Only the payment counts, taking the balance down to 50.
		positive(pay);
		assertEquals("NEW", OrderProduct.<OrderProduct>load(OrderProduct.class, o.getId()).getStatus());
		assertEquals(0, new Select().from(DeliveryProduct.class).execute().size());
		assertEquals(10f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		assertEquals(50.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	/** An emptied quantity counts as 0 on both delivery screens: minus keeps it, plus gives 1, validate closes. */
	@Test
	public void emptiedQuantityCountsAsZero() {
		fixtures();
		order();
		ShadowBuild.setManufacturer("unknown");
		// The same steps run on the plain screen first and then on the printer screen.
		for (String model : new String[] { "robolectric", "SQ27" }) {
			ShadowBuild.setModel(model);
			Activity a = openLine();
			assertEquals(model.equals("SQ27"), a instanceof DeliveryPrinterActivity);
			Dialog d = ShadowDialog.getLatestDialog();
			EditText quantity = d.findViewById(R.id.nbValue);
			// Empty text is read as 0: minus leaves it at 0 and plus makes it 1.0.
			quantity.setText("");
			d.findViewById(R.id.btnMinus).performClick();
			d.findViewById(R.id.btnPlus).performClick();
			assertEquals("1.0", quantity.getText().toString());
			quantity.setText("");
			d.findViewById(R.id.btnValidate).performClick();
			assertFalse(d.isShowing());
		}
	}

	/** The client picked from the dropdown narrowed by typing is the one whose orders are listed. */
	@Test
	public void clientPickedFromTheNarrowedDropdownHasItsOrdersListed() throws Exception {
		fixtures();
		Client other = new Client();
		other.setClientID(6L);
		other.setRef("Superette Amel");
		other.save();
		OrderProduct o = order();
		// The order is moved to the second client, so it is listed only if that client is the one
		// picked.
		o.setClientID(6L);
		o.save();
		OrdersListActivity list = Robolectric.setupActivity(OrdersListActivity.class);
		SaleJobsTest.pick(list.findViewById(R.id.sp_client), "Sup");
		assertEquals(1, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
