/*
 * Tests the client screens built from the JSON histories stored on a Client: search in the client
 * list, the four tabs of details, payments, orders and deliveries, printing on the printer
 * terminal, and ClientDetailsActivity with a linked entity. client saves a Client with the given
 * histories and fixed credit figures, and superette builds one with one payment, order and
 * delivery, all dated AT. page idles the looper and returns the view of the first tab fragment of
 * a type, and expanded opens the first group of a tab's expandable list before collecting its
 * texts.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.device.PrinterManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.utils.PrintHistoSevice;
import dz.geocontact.newui.activity.ClientListActivity;
import dz.geocontact.pro.database.Entity;

@RunWith(RobolectricTestRunner.class)
public class ClientDetailsTabsActivityTest {

	/**
	 * Idling first lets the pager attach the fragment of the page just selected; a missing tab
	 * fails the test with its type name.
	 */
	private static View page(ClientDetailsTabsActivity tabs, Class<? extends Fragment> type) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	private static List<String> expanded(View page) {
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.lvExp);
		// Only group 0 is expanded, so child rows of any other group are not collected.
		list.expandGroup(0);
		return Screens.texts(list);
	}

	private static Client client(long id, String ref, String entities, String payments, String orders, String deliveries) {
		Client c = new Client();
		c.setClientID(id);
		// Every client gets limit 50000 and balance 1200; the uuid is built from id, so id 1 gives
		// "c-0001".
		c.setUuid("c-000" + id);
		c.setRef(ref);
		c.setClientCategory("Gros");
		c.setCreditLimit(50000.0);
		c.setCreditBalance(1200.0);
		c.setEntities(entities);
		c.setPaymentHistory(payments);
		c.setOrderHistory(orders);
		c.setDeliveryHistory(deliveries);
		c.save();
		return c;
	}

	/** Local time of the histories' records: an afternoon. */
	private static final long AT = new GregorianCalendar(2025, Calendar.DECEMBER, 17, 15, 30).getTimeInMillis();

	/** The client with one payment, one order and one delivery in its histories, as the server sends them. */
	private static Client superette() {
		// The order lists 10 units at 40 with 4 left, and the delivery 6 units at 40; the totals
		// are given as the server sends them, not computed here.
		return client(1, "Superette El Amel", "[\"e-0001\"]",
				"[{\"dateCreated\":" + AT + ",\"value\":500}]",
				"[{\"uuid\":\"o-0001\",\"ref\":\"ORD-1\",\"dateCreated\":" + AT + ",\"total\":476,"
						+ "\"products\":[{\"productID\":1,\"price\":40,\"quantity\":10,\"quantityLeft\":4}]}]",
				"[{\"uuid\":\"d-0001\",\"dateCreated\":" + AT + ",\"total\":238,\"orderRef\":\"ORD-1\",\"orderTotal\":476,"
						+ "\"products\":[{\"productID\":1,\"price\":40,\"quantity\":6}]}]");
	}

	@Test
	public void aClientFoundByItsRefShowsItsDetailsAndHistories() {
		Product p = new Product();
		p.setProductId(1L);
		p.setName("Yaourt nature");
		p.save();
		Entity shop = new Entity();
		shop.setUuid("e-0001");
		shop.setToShow("Superette El Amel (POI)");
		shop.save();
		client(2, "Alimentation Nour", "[]", "[]", "[]", "[]");
		superette();

		ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class).setup().visible().get();
		RecyclerView cards = (RecyclerView) list.findViewById(R.id.recycler_view);
		assertEquals(2, cards.getAdapter().getItemCount());
		// Searching "Amel" leaves only the superette out of the two cards.
		list.onQueryTextChange("Amel");
		assertEquals(1, cards.getAdapter().getItemCount());
		// The card formats amounts with thousands separators and two decimals: 50000.0 shows as
		// 50,000.00.
		assertTrue(Screens.texts(cards).toString().contains("Limite de caisse : 50,000.00 Crédit : 1,200.00"));
		cards.getChildAt(0).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ClientDetailsTabsActivity.class.getName(), open.getComponent().getClassName());

		ClientDetailsTabsActivity tabs = Robolectric.buildActivity(ClientDetailsTabsActivity.class, open).setup().visible().get();
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		List<String> details = Screens.texts(page(tabs, ClientDetailsFragment.class));
		assertTrue(details.toString(), details.containsAll(List.of("Superette El Amel", "Gros", "Superette El Amel (POI)")));
		// The balance is shown negated, and its decimal separator follows the locale, hence either
		// form.
		assertTrue(details.toString(), details.contains("-1200.00") || details.contains("-1200,00"));

		pager.setCurrentItem(1);
		List<String> payments = Screens.texts(page(tabs, PaymentHistoryFragment.class));
		// AT shows as day/month/year and hours:minutes:seconds in local time.
		assertTrue(payments.toString(), payments.containsAll(List.of("500.00", "17/12/2025 15:30:00")));
		pager.setCurrentItem(2);
		List<String> orders = expanded(page(tabs, OrderHistoryFragment.class));
		assertTrue(orders.toString(), orders.containsAll(List.of("ORD-1", "476.00", "Yaourt nature", "10.0", "4.0", "17/12/2025 15:30:00")));
		pager.setCurrentItem(3);
		List<String> deliveries = expanded(page(tabs, DeliveryHistoryActivity.class));
		assertTrue(deliveries.toString(), deliveries.containsAll(List.of("d-0001", "ORD-1", "238.00", "476.00", "Yaourt nature", "6.0", "17/12/2025 15:30:00")));
	}

	/** Prints the client's histories from the details tab of the printer terminal; the printed page. */
	private static String printedHistories(Client client) {
		// The caller has set the terminal's model, so the details tab expected here is the printer
		// variant.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ClientDetailsTabsActivity.class).putExtra("CLIENT", client);
		ClientDetailsTabsActivity tabs = Robolectric.buildActivity(ClientDetailsTabsActivity.class, open).setup().visible().get();

		page(tabs, ClientDetailsPrinterFragment.class).findViewById(R.id.buttonIMP).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent print;
		do { // the application's own services were started first
			print = shadowOf(tabs).getNextStartedService();
		} while (!PrintHistoSevice.class.getName().equals(print.getComponent().getClassName()));
		// Runs the print service's intent at once; the page to check is the last one
		// PrinterManager recorded.
		Robolectric.buildIntentService(PrintHistoSevice.class, print).create().handleIntent();
		return PrinterManager.getPrintedPages().get(PrinterManager.getPrintedPages().size() - 1).toString();
	}

	@Test
	public void onThePrinterTerminalTheDetailsTabPrintsTheHistories() {
		// This manufacturer and model make the tabs use the printer details tab.
		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("SQ27");
		String page = printedHistories(superette());
		// Amounts print with a leading space, and the credit with thousands separators.
		for (String line : new String[] { "Client : Superette El Amel", "Crédit totale : -1,200.00", " 500.00", " 476.00", " 238.00" }) {
			assertTrue(page, page.contains(line));
		}
		// empty histories print as empty tables
		page = printedHistories(client(2, "Alimentation Nour", "[]", "[]", "[]", "[]"));
		assertTrue(page, page.contains("Client : Alimentation Nour"));
	}

	@Test
	public void clientDetailsShowTheClientWithItsLinkedEntity() {
		// The entity is not saved; it reaches the screen only as an extra next to the client.
		Entity shop = new Entity();
		shop.setUuid("e-0001");
		shop.setTypeName("Magasin");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ClientDetailsActivity.class)
				.putExtra("CLIENT", superette()).putExtra("ENTITY", shop);
		ClientDetailsActivity details = Robolectric.buildActivity(ClientDetailsActivity.class, open).setup().visible().get();
		List<String> shown = Screens.texts(details.findViewById(android.R.id.content));
		assertTrue(shown.toString(), shown.containsAll(List.of("Magasin", "Superette El Amel", "Gros")));
		assertTrue(shown.toString(), shown.contains("-1200.00") || shown.contains("-1200,00"));
	}
}
