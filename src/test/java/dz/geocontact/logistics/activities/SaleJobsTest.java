package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		idle();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) edit.findViewById(R.id.nbQt)).setText(String.valueOf(quantity));
		positive(edit);
		if (fromLot) {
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
		assertEquals(3 * 35 * 1.19, order.getTotal(), 0.01);
		DeliveryProduct delivery = new Select().from(DeliveryProduct.class).where("orderUuid = ?", order.getUuid()).executeSingle();
		assertTrue(delivery.getProducts().contains("\"productID\":1"));
		assertEquals(7f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		assertEquals(100 + 3 * 35 * 1.19, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	@Test
	public void orderSavesNewOrderWithoutDelivery() {
		fixtures();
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
		assertEquals(40.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}

	@Test
	public void scannedBarcodeAddsProductAndSaleTicketHoldsClientProductsAndTotals() {
		fixtures();
		Cache.openDatabase().execSQL("UPDATE ProductCRM SET barcode = ?", new Object[] { "6130000000011" });
		PrinterManager.getPrintedPages().clear();
		SaleWithPrinterActivity a = Robolectric.setupActivity(SaleWithPrinterActivity.class);
		AutoCompleteTextView client = a.findViewById(R.id.client_list);
		client.setText("Epicerie Nour");
		client.getOnItemClickListener().onItemClick(null, null, 0, 0);
		byte[] code = "6130000000011".getBytes();
		a.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", code).putExtra("length", code.length).putExtra("barcodeType", (byte) 0));
		idle();
		ListView list = a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		edit(a, 3, true);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		positive(ShadowDialog.getLatestDialog());
		Intent print = PaymentReturnJobsTest.started(a, PrintBillService.class);
		Robolectric.buildIntentService(PrintBillService.class, print).create().handleIntent();
		String ticket = PaymentReturnJobsTest.page();
		assertTrue(ticket, ticket.contains("Client : Epicerie Nour"));
		assertTrue(ticket, ticket.contains("Yaourt"));
		assertTrue(ticket, ticket.contains("124.95"));
		assertEquals(7f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
	}

	@Test
	public void saleBeyondLotsDeliversWhatTheyHoldAndLeavesTheRestOrdered() throws Exception {
		Client c = fixtures();
		SaleWithoutPrinterActivity a = fill(12, true);
		a.findViewById(R.id.btnValidate).performClick();
		idle();
		OrderProduct order = new Select().from(OrderProduct.class).executeSingle();
		assertEquals("PARTIAL_DELIVERED", order.getStatus());
		assertEquals(2.0, new org.json.JSONArray(order.getProducts()).getJSONObject(0).getDouble("quantityLeft"), 0.001);
		DeliveryProduct delivery = new Select().from(DeliveryProduct.class).executeSingle();
		assertEquals(10.0, new org.json.JSONArray(delivery.getProducts()).getJSONObject(0).getDouble("quantity"), 0.001);
		assertEquals(0f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 0.001);
		assertEquals(100 + 10 * 35 * 1.19, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.01);
	}
}
