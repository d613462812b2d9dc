/*
 * Drives the sale screens from choosing a client and products to validation, then checks the saved
 * orders and deliveries, the lot quantities and the client's balance. fixtures() and others() save
 * the shared data, and pick, idle, positive, fill and edit are the steps reused here and by
 * PaymentReturnJobsTest. A line sold from a lot is delivered and lowers that lot, a line not sold
 * is only ordered, and a sale that would pass the credit limit asks for a payment first and saves
 * no order. Prices come from the product's catalogue entry for the client's category, plus TVA, so
 * a yogurt for a "Gros" client costs 35 * 1.19 = 41.65 a unit.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.device.PrinterManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dz.geocontact.R;
import dz.geocontact.logistics.SaleWithoutPrinterActivity;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.PrintBillService;

import java.util.Arrays;
import java.util.List;

/** Sales and orders on the screen without printer, as an agent makes them. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

	/** A client of category "Gros" (limit 1000, balance 100), yogurt at 40 (35 for "Gros", TVA 19), a lot of 10. */
	static Client fixtures() {
		Client c = new Client();
		c.setClientID(5L);
		c.setUuid("c-5");
		c.setRef("Epicerie Nour");
		c.setClientCategory("Gros");
		c.setCreditLimit(1000.0);
		c.setCreditBalance(100.0);
		c.save();
		Product p = new Product();
		p.setProductId(1L);
		p.setName("Yaourt");
		p.setPrice(40f);
		p.setTva(19.0);
		p.setCategory("Laitiers");
		p.setPriceCatalogue("[{\"categoryClientName\":\"Gros\",\"price\":35}]");
		p.save();
		Warehouse w = new Warehouse();
		w.setLotID(7L);
		w.setLotRef("L7");
		w.setProductID(1L);
		w.setQuantity(10);
		w.save();
		return c;
	}

	/** A second client "Superette Amel" of category "Detail", and water at 20 whose catalogue has no "Detail" price. */
	static void others(Long clientID) {
		Client c = new Client();
		c.setClientID(clientID);
		c.setUuid("c-6");
		c.setRef("Superette Amel");
		c.setClientCategory("Detail");
		c.setCreditLimit(1000.0);
		c.setCreditBalance(0.0);
		c.save();
		Product p = new Product();
		p.setProductId(2L);
		p.setName("Eau");
		p.setPrice(20f);
		p.setTva(0.0);
		p.setCategory("Boissons");
		p.setPriceCatalogue("[{\"categoryClientName\":\"Gros\",\"price\":18}]");
		p.save();
	}

	/** Types into a dropdown field, waits for its one filtered suggestion and picks it. */
	public static void pick(AutoCompleteTextView field, String typed) throws InterruptedException {
		field.setText(typed);
		// Waits at most 300 rounds of 10 ms, about 3 seconds, for the filter to leave one
		// suggestion, running main-looper tasks each round; after that it clicks position 0
		// whether or not the list has narrowed.
		for (int i = 0; i < 300 && field.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			idle();
		}
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so dialogs and list updates posted by a click
		// take effect before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The screens use both the support and the framework AlertDialog, so each kind is cast to get
	 * its positive button; any other dialog type throws ClassCastException.
	 */
	static void positive(Dialog d) {
		if (d instanceof AlertDialog)
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the client, adds the product from the list, sets the quantity, and sells it from the lot when fromLot. */
	static SaleWithoutPrinterActivity fill(float quantity, boolean fromLot) {
		SaleWithoutPrinterActivity a = Robolectric.setupActivity(SaleWithoutPrinterActivity.class);
		AutoCompleteTextView client = a.findViewById(R.id.client_list);
		client.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The product button opens a list dialog; ticking the first row and confirming adds that
		// product as a line.
		a.findViewById(R.id.selectItem).performClick();
		idle();
		AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
		products.getListView().performItemClick(null, 0, 0);
		positive(products);
		edit(a, quantity, fromLot);
		return a;
	}

	/** Sets the quantity of the first line, and sells it from the first lot when fromLot. */
	static void edit(android.app.Activity a, float quantity, boolean fromLot) {
		ListView list = a.findViewById(R.id.listView);
		// Rows are only built once populated, so this comes before clicking the first line to open
		// its edit dialog.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		idle();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) edit.findViewById(R.id.nbQt)).setText(String.valueOf(quantity));
		positive(edit);
		if (fromLot) {
			// Confirming the quantity changes the list, so the rows are built again before row 0
			// is read.
			shadowOf(list).populateItems();
			View row = list.getChildAt(0);
			((SwitchCompat) row.findViewById(R.id.isSale)).setChecked(true);
			row.findViewById(R.id.crm_product_lot).performClick();
			idle();
			android.app.AlertDialog lots = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			lots.getListView().performItemClick(null, 0, 0);
			positive(lots);
		}
	}

	@Test
	public void saleFromStockReducesLotSavesOrderAndDeliveryAndRaisesBalance() {
		Client c = fixtures();
		SaleWithoutPrinterActivity a = fill(3, true);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		OrderProduct order = new Select().from(OrderProduct.class).executeSingle();
		assertNotNull(order);
		assertEquals("DELIVERED", order.getStatus());
		// 3 units at 35 with 19% TVA: 3 * 35 * 1.19 = 124.95.
		assertEquals(3 * 35 * 1.19, order.getTotal(), 0.01);
		DeliveryProduct delivery = new Select().from(DeliveryProduct.class).where("orderUuid = ?", order.getUuid()).executeSingle();
		assertTrue(delivery.getProducts().contains("\"productID\":1"));
		// Selling 3 from the lot of 10 leaves 7.
		assertEquals(7f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		// The sale adds to the balance: 100 + 124.95 = 224.95.
		assertEquals(100 + 3 * 35 * 1.19, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	@Test
	public void orderSavesNewOrderWithoutDelivery() {
		fixtures();
		// The line is not sold from a lot, so it is only ordered: status NEW, no delivery, and the
		// lot keeps its 10 units.
		SaleWithoutPrinterActivity a = fill(4, false);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		OrderProduct order = new Select().from(OrderProduct.class).executeSingle();
		assertEquals("NEW", order.getStatus());
		assertTrue(order.getProducts().contains("\"quantity\":4"));
		assertNull(new Select().from(DeliveryProduct.class).executeSingle());
		assertEquals(10f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
	}

	@Test
	public void saleOverCreditLimitAsksForPaymentFirst() {
		Client c = fixtures();
		// With a limit of 150, the sale of 124.95 would bring the balance from 100 to 224.95, over
		// the limit, so the screen asks for a payment.
		c.setCreditLimit(150.0);
		c.save();
		SaleWithoutPrinterActivity a = fill(3, true);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) pay.findViewById(R.id.payment_value)).setText("60");
		positive(pay);
		assertNull(new Select().from(OrderProduct.class).executeSingle());
		assertEquals(10f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		assertEquals(60.0, new Select().from(dz.geocontact.logistics.database.Payment.class).<dz.geocontact.logistics.database.Payment>executeSingle().getValue(), 0.001);
		// The payment of 60 is saved and lowers the balance to 100 - 60 = 40, but no order is made
		// and the lot stays at 10.
		assertEquals(40.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	@Test
	public void scannedBarcodeAddsProductAndSaleTicketHoldsClientProductsAndTotals() {
		fixtures();
		// Every product row gets the barcode that is then scanned.
		Cache.openDatabase().execSQL("UPDATE ProductCRM SET barcode = ?", new Object[] { "6130000000011" });
		PrinterManager.getPrintedPages().clear();
		SaleWithPrinterActivity a = Robolectric.setupActivity(SaleWithPrinterActivity.class);
		AutoCompleteTextView client = a.findViewById(R.id.client_list);
		client.setText("Epicerie Nour");
		client.getOnItemClickListener().onItemClick(null, null, 0, 0);
		byte[] code = "6130000000011".getBytes();
		// The scan arrives as a broadcast holding the code bytes, their length and a type;
		// handling it adds the matching product as a line.
		a.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", code).putExtra("length", code.length).putExtra("barcodeType", (byte) 0));
		idle();
		ListView list = a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		edit(a, 3, true);
		// scanned again: one more, still sold from the lot
		a.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", code).putExtra("length", code.length).putExtra("barcodeType", (byte) 0));
		idle();
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		positive(ShadowDialog.getLatestDialog());
		Intent print = PaymentReturnJobsTest.started(a, PrintBillService.class);
		Robolectric.buildIntentService(PrintBillService.class, print).create().handleIntent();
		String ticket = PaymentReturnJobsTest.page();
		assertTrue(ticket, ticket.contains("Client : Epicerie Nour"));
		assertTrue(ticket, ticket.contains("Yaourt"));
		// 4 units: 4 * 35 * 1.19 = 166.60, and the ticket must end with that amount to pay; the
		// lot drops from 10 to 6.
		assertTrue(ticket, ticket.contains("166.60"));
		assertTrue(ticket, ticket.matches("(?s).*Livraison N°.*Montant a payé :\\s+166\\.60\\s*"));
		assertEquals(6f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
	}

	@Test
	public void saleBeyondLotsDeliversWhatTheyHoldAndLeavesTheRestOrdered() throws Exception {
		Client c = fixtures();
		// 12 units are asked but the lot holds 10, so 10 are delivered, 12 - 10 = 2 stay ordered
		// with status PARTIAL_DELIVERED, and the lot reaches 0.
		SaleWithoutPrinterActivity a = fill(12, true);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		OrderProduct order = new Select().from(OrderProduct.class).executeSingle();
		assertEquals("PARTIAL_DELIVERED", order.getStatus());
		assertEquals(2.0, new org.json.JSONArray(order.getProducts()).getJSONObject(0).getDouble("quantityLeft"), 0.001);
		DeliveryProduct delivery = new Select().from(DeliveryProduct.class).executeSingle();
		assertEquals(10.0, new org.json.JSONArray(delivery.getProducts()).getJSONObject(0).getDouble("quantity"), 0.001);
		assertEquals(0f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		// Only the delivered units are charged: 100 + 10 * 35 * 1.19 = 516.50.
		assertEquals(100 + 10 * 35 * 1.19, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	/**
	 * On both sale screens: the typed client and category suggestions are the ones taken, a client not yet synced
	 * (no clientID) can order, a category missing from the catalogue gets the base price, and plus and minus
	 * take an emptied field as 0.
	 */
	@Test
	public void typedClientAndCategoryOrderAtBasePriceAndEmptyFieldsStep() throws Exception {
		fixtures();
		// A client without clientID, to show such a client can still order.
		others(null);
		int n = 0;
		for (Class<? extends android.app.Activity> cls : Arrays.asList(SaleWithoutPrinterActivity.class, SaleWithPrinterActivity.class)) {
			android.app.Activity a = Robolectric.setupActivity(cls);
			pick(a.findViewById(R.id.client_list), "Sup");
			// "Bo" picks the drinks category, so the product dialog lists only the water.
			pick(a.findViewById(R.id.category), "Bo");
			a.findViewById(R.id.selectItem).performClick();
			idle();
			AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(1, products.getListView().getCount());
			products.getListView().performItemClick(null, 0, 0);
			positive(products);
			a.findViewById(R.id.btnValidate).performClick();
			idle();
			List<OrderProduct> orders = new Select().from(OrderProduct.class).where("clientUuid = ?", "c-6").execute();
			// Orders made on both screens stay in the same database, so the count for "c-6" grows
			// by one on each pass.
			assertEquals(++n, orders.size());
			// The catalogue has no "Detail" entry, so the base price of 20 is used; water's TVA of
			// 0 leaves it unchanged.
			assertEquals(20.0, new JSONArray(orders.get(n - 1).getProducts()).getJSONObject(0).getDouble("price"), 0.001);
			ListView list = a.findViewById(R.id.listView);
			shadowOf(list).populateItems();
			shadowOf(list).performItemClick(0);
			idle();
			AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
			// Each triple is a field and its minus and plus buttons, for quantity and for price;
			// from an emptied field, minus then plus must show "1.0".
			for (int[] field : new int[][] { { R.id.nbQt, R.id.btnMinus, R.id.btnPlus }, { R.id.price, R.id.btnPriceD, R.id.btnPriceI } }) {
				((EditText) edit.findViewById(field[0])).setText("");
				edit.findViewById(field[1]).performClick();
				edit.findViewById(field[2]).performClick();
				assertEquals("1.0", ((EditText) edit.findViewById(field[0])).getText().toString());
			}
		}
	}

	/** On both sale screens, a row view that moves to another entry after a removal shows that entry's sale state. */
	@Test
	public void rowAfterRemovalShowsItsOwnEntrysSaleState() {
		fixtures();
		others(6L);
		for (Class<? extends android.app.Activity> cls : Arrays.asList(SaleWithoutPrinterActivity.class, SaleWithPrinterActivity.class)) {
			android.app.Activity a = Robolectric.setupActivity(cls);
			((AutoCompleteTextView) a.findViewById(R.id.client_list)).getOnItemClickListener().onItemClick(null, null, 0, 0);
			a.findViewById(R.id.selectItem).performClick();
			idle();
			AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
			products.getListView().performItemClick(null, 0, 0);
			// Both products are ticked, giving two lines.
			products.getListView().performItemClick(null, 1, 1);
			positive(products);
			ListView list = a.findViewById(R.id.listView);
			shadowOf(list).populateItems();
			((SwitchCompat) list.getChildAt(0).findViewById(R.id.isSale)).setChecked(true);
			// The first line is sold from stock and then removed, so the row that remains must
			// show the second line's unsold state.
			list.getChildAt(0).findViewById(R.id.removeItem).performClick();
			shadowOf(list).populateItems();
			assertEquals(1, list.getChildCount());
			assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.isSale)).isChecked());
			// An unsold row hides its lot button.
			assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.crm_product_lot).getVisibility());
		}
	}
}
