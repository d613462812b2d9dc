/*
 * Builds the commercial menu under Robolectric, clicks each tile of its grid in turn and records
 * the simple class name of the screen each click starts. The test first checks the plain list. It
 * then makes the device report the SQ27 model and checks that the sale and payment tiles switch to
 * their printer screens.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import dz.geocontact.R;

@RunWith(RobolectricTestRunner.class)
public class CommercialMenuActivityTest {

	/** The class names of the screens the nine tiles open, in the grid's order. */
	private static List<String> openedByTiles() {
		// A fresh activity is built on each call, so build values set between calls are read when
		// this grid is made.
		CommercialMenuActivity menu = Robolectric.buildActivity(CommercialMenuActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) menu.findViewById(R.id.grid_view);
		ListAdapter tiles = (ListAdapter) grid.getAdapter();
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < tiles.getCount(); i++) {
			tiles.getView(i, null, grid).findViewById(R.id.crm_item_name).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			// The regex drops everything up to the last dot, so ".activities.LoadedActivity"
			// becomes "LoadedActivity".
			opened.add(started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		return opened;
	}

	@Test
	public void tilesOpenTheirScreensWithThePrinterVariantsOnTheSq27() {
		List<String> plain = openedByTiles();
		assertEquals(9, plain.size());
		assertEquals("[ClientListActivity, LoadedActivity, UnloadActivity, ProdactCatalogActivity2, InventoryActivity, "
				+ "SaleWithoutPrinterActivity, UnsoldProductActivity, OrdersListActivity, PaymentWithoutPrinterActivity]",
				plain.toString());

		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("SQ27");
		List<String> printer = openedByTiles();
		// Index 5 is the sale tile and index 8 the payment tile, the same places they hold in the
		// plain list.
		assertEquals("SaleWithPrinterActivity", printer.get(5));
		assertEquals("PaymentWithPrinterActivity", printer.get(8));
	}
}
