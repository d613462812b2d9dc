/*
 * Drives the payment and return screens as an agent would, then checks the saved Payment and
 * ProductReturned rows and the client's balance. The fixtures from SaleJobsTest give a client with
 * a balance of 100 and a yogurt product, and pick waits for a typed dropdown to narrow to one
 * suggestion. The printer screens start a print service after a confirm dialog; the test finds
 * that service's intent, runs it at once and reads the last page recorded by PrinterManager. Pages
 * are cleared before each test so page() only sees this test's output.
 */
package dz.geocontact.logistics.activities;

import static dz.geocontact.logistics.activities.SaleJobsTest.fixtures;
import static dz.geocontact.logistics.activities.SaleJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.device.PrinterManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.ProductReturned;
import dz.geocontact.logistics.utils.PrintHistoSevice;
import dz.geocontact.logistics.utils.PrintPaimentService;

/** Payments and returns recorded from their screens, and the payment ticket. */
@RunWith(RobolectricTestRunner.class)
public class PaymentReturnJobsTest {

	@Before
	public void clearPages() {
		// Without clearing, pages from an earlier test would stay in the list and page() could
		// read them.
		PrinterManager.getPrintedPages().clear();
	}

	/**
	 * Joins the lines of the last printed page; with no page printed, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	static String page() {
		List<List<String>> pages = PrinterManager.getPrintedPages();
		return String.join("\n", pages.get(pages.size() - 1));
	}

	/** The intent that started the service cls from a (other services the app runs are skipped). */
	static Intent started(android.app.Activity a, Class<?> cls) {
		// Each call takes the next started service off the queue, so the intents skipped here and
		// the one returned are consumed and a second call looks only at later starts.
		for (Intent i = shadowOf(a).getNextStartedService(); i != null; i = shadowOf(a).getNextStartedService())
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		throw new AssertionError(cls + " not started");
	}

	/**
	 * With no client chosen, validating flags the client field; after choosing one, an empty
	 * amount flags the amount; neither saves a payment.
	 */
	@Test
	public void paymentRecordedLowersBalanceAndEmptyAmountIsRefused() {
		Client c = fixtures();
		PaymentWithoutPrinterActivity a = Robolectric.setupActivity(PaymentWithoutPrinterActivity.class);
		EditText value = a.findViewById(R.id.payment_value);
		a.findViewById(R.id.payment_btn).performClick();
		assertEquals(a.getString(R.string.field_req), ((AutoCompleteTextView) a.findViewById(R.id.payment_client)).getError().toString());
		((AutoCompleteTextView) a.findViewById(R.id.payment_client)).getOnItemClickListener().onItemClick(null, null, 0, 0);
		a.findViewById(R.id.payment_btn).performClick();
		assertEquals(a.getString(R.string.field_req), value.getError().toString());
		assertNull(new Select().from(Payment.class).executeSingle());
		value.setText("30");
		a.findViewById(R.id.payment_btn).performClick();
		Payment p = new Select().from(Payment.class).executeSingle();
		assertEquals(30.0, p.getValue(), 0.001);
		assertEquals(Long.valueOf(5), p.getClientID());
		// Paying 30 against a balance of 100 leaves 100 - 30 = 70.
		assertEquals(70.0, Client.<Client>load(Client.class, c.getId()).getCreditBalance(), 0.001);
		assertTrue(a.isFinishing());
	}

	/** On both payment screens: a client without balance opens, and the one picked from the narrowed dropdown pays. */
	@Test
	public void clientPickedFromTheNarrowedDropdownPaysFromNoBalance() throws Exception {
		fixtures();
		Client other = new Client();
		other.setClientID(6L);
		other.setRef("Superette Amel");
		// The balance is reset to null and saved on each pass, so both screens start from the same
		// state and the same -30 is expected.
		for (Class<? extends android.app.Activity> screen : List.of(PaymentWithoutPrinterActivity.class, PaymentWithPrinterActivity.class)) {
			other.setCreditBalance(null);
			other.save();
			// One screen is first built with the client passed in the CLIENT extra; the one that
			// takes the payment is a separate, plain screen.
			Robolectric.buildActivity(screen, new Intent().putExtra("CLIENT", other)).setup();
			android.app.Activity a = Robolectric.setupActivity(screen);
			// Typing "Sup" narrows the suggestions to "Superette Amel", since "Epicerie Nour" does
			// not start with it.
			SaleJobsTest.pick(a.findViewById(R.id.payment_client), "Sup");
			((EditText) a.findViewById(R.id.payment_value)).setText("30");
			a.findViewById(R.id.payment_btn).performClick();
			// A null balance counts as 0, so paying 30 gives 0 - 30 = -30.
			assertEquals(Double.valueOf(-30), Client.<Client>load(Client.class, other.getId()).getCreditBalance());
		}
	}

	@Test
	public void paymentTicketHoldsClientAmountAndCredits() {
		fixtures();
		PaymentWithPrinterActivity a = Robolectric.setupActivity(PaymentWithPrinterActivity.class);
		AutoCompleteTextView client = a.findViewById(R.id.payment_client);
		client.setText("Epicerie Nour");
		client.getOnItemClickListener().onItemClick(null, null, 0, 0);
		((EditText) a.findViewById(R.id.payment_value)).setText("30");
		a.findViewById(R.id.payment_btn).performClick();
		// Lets the confirm dialog appear before its positive button is clicked.
		idle();
		SaleJobsTest.positive(ShadowDialog.getLatestDialog());
		Intent print = started(a, PrintPaimentService.class);
		// Runs the print service at once on the intent the screen sent, so its page is recorded
		// before page() reads it.
		Robolectric.buildIntentService(PrintPaimentService.class, print).create().handleIntent();
		String ticket = page();
		assertTrue(ticket, ticket.contains("Client : Epicerie Nour"));
		// The ticket shows the balance before payment with its sign changed: 100 becomes -100.00,
		// and after paying 30 the remaining 70 shows as -70.00.
		assertTrue(ticket, ticket.matches("(?s).*Crédit totale :\\s+-100\\.00.*"));
		assertTrue(ticket, ticket.matches("(?s).*Versement :\\s+30\\.00.*"));
		assertTrue(ticket, ticket.matches("(?s).*Crédit restant :\\s+-70\\.00.*"));
	}

	@Test
	public void returnRecordedWithProductsQuantitiesAndCause() throws Exception {
		fixtures();
		UnsoldProductActivity a = Robolectric.setupActivity(UnsoldProductActivity.class);
		((AutoCompleteTextView) a.findViewById(R.id.client_list)).getOnItemClickListener().onItemClick(null, null, 0, 0);
		((AutoCompleteTextView) a.findViewById(R.id.product_list)).getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Choosing the product opens a quantity dialog; two plus clicks bring it to 2 before the
		// line is added.
		a.findViewById(R.id.selectItem).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnPlus).performClick();
		d.findViewById(R.id.btnPlus).performClick();
		d.findViewById(R.id.btnValidate).performClick();
		a.findViewById(R.id.btnValidate).performClick();
		ProductReturned r = new Select().from(ProductReturned.class).executeSingle();
		assertEquals(Long.valueOf(5), r.getClientID());
		org.json.JSONObject line = new org.json.JSONArray(r.getProductList()).getJSONObject(0);
		assertEquals(1, line.getLong("productID"));
		assertEquals(2.0, line.getDouble("quantity"), 0.001);
		// No cause is chosen in the test, so the note saved is the one the screen starts with.
		assertEquals("Produit périmé", line.getString("note"));
		assertTrue(a.isFinishing());
	}

	/** The typed client and product suggestions are the ones taken, client details follow the selection, and an emptied quantity counts as 0. */
	@Test
	public void returnTakesTypedClientAndProductAndDetailsFollowTheClient() throws Exception {
		fixtures();
		SaleJobsTest.others(6L);
		UnsoldProductActivity a = Robolectric.setupActivity(UnsoldProductActivity.class);
		// For each prefix, the client details button starts an activity carrying the picked
		// client, whose name must start with what was typed.
		for (String typed : new String[] { "Epi", "Sup" }) {
			SaleJobsTest.pick(a.findViewById(R.id.client_list), typed);
			a.findViewById(R.id.info_cl).performClick();
			Client shown = (Client) shadowOf(a).getNextStartedActivity().getSerializableExtra("CLIENT");
			assertTrue(shown.getRef(), shown.getRef().startsWith(typed));
		}
		// "Ea" leaves only the water product from others(), with productID 2.
		SaleJobsTest.pick(a.findViewById(R.id.product_list), "Ea");
		a.findViewById(R.id.selectItem).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.nbValue)).setText("");
		d.findViewById(R.id.btnValidate).performClick(); // adds nothing
		a.findViewById(R.id.selectItem).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.nbValue)).setText("");
		// From an emptied field, minus then plus ends at 1, the quantity saved below.
		d.findViewById(R.id.btnMinus).performClick();
		d.findViewById(R.id.btnPlus).performClick();
		d.findViewById(R.id.btnValidate).performClick();
		a.findViewById(R.id.btnValidate).performClick();
		ProductReturned r = new Select().from(ProductReturned.class).executeSingle();
		// The client saved is the one picked last in the loop, id 6.
		assertEquals(Long.valueOf(6), r.getClientID());
		org.json.JSONObject line = new org.json.JSONArray(r.getProductList()).getJSONObject(0);
		assertEquals(2, line.getLong("productID"));
		assertEquals(1.0, line.getDouble("quantity"), 0.001);
	}

	@Test
	public void clientHistoryTicketHoldsClientCreditAndHistories() {
		// The Build manufacturer and model are set before the screen is built.
		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("SQ27");
		Client c = fixtures();
		c.setEntities("[]");
		// The histories are JSON arrays of entries with creation time in milliseconds and an
		// amount; the ticket must print each amount with two decimals.
		c.setPaymentHistory("[{\"dateCreated\":1700000000000,\"value\":30}]");
		c.setOrderHistory("[{\"uuid\":\"o-1\",\"dateCreated\":1700000000000,\"total\":175}]");
		c.setDeliveryHistory("[{\"uuid\":\"d-1\",\"dateCreated\":1700000000000,\"total\":70}]");
		c.save();
		ClientDetailsTabsActivity a = Robolectric.buildActivity(ClientDetailsTabsActivity.class,
				new Intent().putExtra("CLIENT", c)).setup().get();
		idle();
		a.findViewById(R.id.buttonIMP).performClick();
		idle();
		SaleJobsTest.positive(ShadowDialog.getLatestDialog());
		Intent print = started(a, PrintHistoSevice.class);
		Robolectric.buildIntentService(PrintHistoSevice.class, print).create().handleIntent();
		String ticket = page();
		assertTrue(ticket, ticket.contains("Client : Epicerie Nour"));
		// The balance of 100 prints with its sign changed, as on the payment ticket.
		assertTrue(ticket, ticket.contains("Crédit totale : -100.00"));
		assertTrue(ticket, ticket.contains(" 30.00"));
		assertTrue(ticket, ticket.contains(" 175.00"));
		assertTrue(ticket, ticket.contains(" 70.00"));
	}
}
