/*
 * Checks that the inventory screen's tabs show the stock, the payments with their total and the
 * returns, using rows saved straight into the database before the screen starts. Clicking the
 * wallet and returns buttons changes what the shared fragment container shows, and every check
 * reads the texts of that container. The same stock and payments are then checked on the separate
 * warehouse and wallet screens, which format numbers differently from the tabs.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.database.ProductReturned;
import dz.geocontact.logistics.database.Warehouse;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

	/**
	 * Saves one payment; the uuid comes from the value, so the two payments in the test get
	 * distinct uuids, for example "p-1500.0" and "p-250.5".
	 */
	private static void payment(long clientID, double value) {
		Payment p = new Payment();
		p.setUuid("p-" + value);
		p.setClientID(clientID);
		p.setValue(value);
		p.save();
	}

	/**
	 * Passes when every expected text is among the shown ones, in any order; the failure message
	 * prints the whole shown list.
	 */
	private static void check(List<String> shown, String... expected) {
		assertTrue(shown.toString(), shown.containsAll(List.of(expected)));
	}

	@Test
	public void theTabsShowTheStockThePaymentsWithTheirTotalAndTheReturns() {
		// Ids 1 and 2 each get one product and one client, so the later rows can point at them by
		// id.
		for (long id = 1; id <= 2; id++) {
			Product p = new Product();
			p.setProductId(id);
			p.setName(id == 1 ? "Yaourt nature" : "Lait 1L");
			p.save();
			Client c = new Client();
			c.setClientID(id);
			c.setRef(id == 1 ? "Superette El Amel" : "Alimentation Nour");
			c.save();
		}
		// One lot of product 2 holding 12.5 units; product 1 has no stock.
		Warehouse w = new Warehouse();
		w.setLotID(1L);
		w.setProductID(2L);
		w.setLotRef("L-LAI-1");
		w.setQuantity(12.5f);
		w.save();
		// The wallet total expected below is 1500 + 250.5 = 1750.5.
		payment(1, 1500);
		payment(2, 250.5);
		ProductReturned r = new ProductReturned();
		r.setClientID(1L);
		r.setUuid("r-1");
		// The return's product list is JSON; the returns tab must resolve productID 1 to its
		// product name and show the note and quantity.
		r.setProductList("[{\"productID\":1,\"note\":\"Date depassee\",\"quantity\":3.0}]");
		r.save();

		ActivityController<InventoryActivity> controller = Robolectric.buildActivity(InventoryActivity.class).setup().visible();
		Activity inventory = controller.get();
		// The stock tab formats the quantity with two decimals, so 12.5 is expected as
		// String.format("%.2f", 12.5f), which follows the default locale.
		check(Screens.texts(inventory.findViewById(R.id.fragment)), "Lait 1L", "L-LAI-1", String.format("%.2f", 12.5f));
		inventory.findViewById(R.id.wallet).performClick();
		// The tab shows the total grouped with two decimals, as "1,750.50", while each payment
		// shows its raw double, such as "1500.0".
		check(Screens.texts(inventory.findViewById(R.id.fragment)), "1,750.50", "Superette El Amel", "1500.0", "Alimentation Nour", "250.5");
		inventory.findViewById(R.id.returnList).performClick();
		check(Screens.texts(inventory.findViewById(R.id.fragment)), "Yaourt nature", "Date depassee", "3");
		// recreated, e.g. on turning, the screen holds one tab again: the stock
		inventory = controller.recreate().get();
		check(Screens.texts(inventory.findViewById(R.id.fragment)), "Lait 1L");
		// A single child shows the recreated screen does not pile the last tab on top of the
		// stock.
		assertEquals(1, ((ViewGroup) inventory.findViewById(R.id.fragment)).getChildCount());

		// The standalone screens show raw numbers: the lot quantity as "12.5" and the wallet total
		// as "1750.5", unlike the tab formats above.
		Activity stock = Robolectric.buildActivity(WarehouseActivity.class).setup().visible().get();
		check(Screens.texts(stock.findViewById(android.R.id.content)), "Lait 1L", "L-LAI-1", "12.5");
		Activity wallet = Robolectric.buildActivity(DeliveryWallet.class).setup().visible().get();
		check(Screens.texts(wallet.findViewById(android.R.id.content)), "1750.5", "Superette El Amel", "1500.0");
	}
}
