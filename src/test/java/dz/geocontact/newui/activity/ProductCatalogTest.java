/*
 * Drives the product catalogue screens end to end under Robolectric. Each test saves Product rows
 * through the product helper and writes small PNG files into per-product folders under external
 * storage, named by product id. It then opens a catalogue activity, narrows its list with the
 * category and name dropdowns, and checks the row counts, the picture bound to each row or card,
 * and the intent a click starts. The first test reaches the RecyclerView catalogue from a
 * home-screen tile and follows a card into ProductDetailsActivity. The second uses the older
 * ListView catalogue and reads the Product passed as the "product" extra.
 */
package dz.geocontact.newui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import dz.geocontact.R;
import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.logistics.activities.SaleJobsTest;
import dz.geocontact.logistics.activities.ProductCatalogActivity;
import dz.geocontact.logistics.activities.ProductDetailsActivity;
import dz.geocontact.logistics.database.Product;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {

	/**
	 * Saves one Product with a fixed tva of 19.0 and a reference built from the id, so product 2
	 * gets "REF-2", which the details screen must show as "Référence : REF-2".
	 */
	private static void product(long id, String name, String category, float price) {
		Product p = new Product();
		p.setProductId(id);
		p.setName(name);
		p.setCategory(category);
		p.setPrice(price);
		p.setTva(19.0);
		p.setReference("REF-" + id);
		p.save();
	}

	@Test
	public void catalogueFromTheHomeTileIsFilteredAndAProductsDetailsOpen() throws Exception {
		product(1, "Jus d'orange", "Boissons", 120f);
		product(2, "Eau minerale", "Boissons", 40f);
		product(3, "Biscuits", "Epicerie", 75f);
		// Only product 2 gets a picture, product 3 gets an empty folder and product 1 gets no
		// folder at all: the three cases the loop at the end checks.
		File images = new File(Environment.getExternalStorageDirectory(), "geocontact/products/2");
		images.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(images, "eau.png"))) {
			// A 4x4 bitmap compressed to PNG is enough for the card to decode a non-null drawable.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new File(Environment.getExternalStorageDirectory(), "geocontact/products/3").mkdirs();

		MenuNewActivity home = Robolectric.setupActivity(MenuNewActivity.class);
		android.widget.AdapterView<?> tiles = (android.widget.AdapterView<?>) home.findViewById(R.id.grid_view);
		// The tile's view is built straight from the adapter and its name label clicked, which
		// starts the catalogue; Robolectric only records the started intent, so it is replayed
		// into a new activity below.
		tiles.getAdapter().getView(6, null, tiles).findViewById(R.id.crm_item_name).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		ProdactCatalogActivity2 catalogue = Robolectric.buildActivity(ProdactCatalogActivity2.class, open).setup().visible().get();
		RecyclerView cards = (RecyclerView) catalogue.findViewById(R.id.recycler_view);
		// With no filter, all three saved products are shown.
		assertEquals(3, cards.getAdapter().getItemCount());

		AutoCompleteTextView category = (AutoCompleteTextView) catalogue.findViewById(R.id.category);
		category.performClick();
		// Idling the main looper lets the dropdown's filtering and the completion post their
		// results before the next step reads them.
		shadowOf(Looper.getMainLooper()).idle();
		category.setListSelection(1);
		category.performCompletion();
		shadowOf(Looper.getMainLooper()).idle();
		// The second category entry leaves two cards, which with this data can only be the two
		// "Boissons" products.
		assertEquals(2, cards.getAdapter().getItemCount());

		AutoCompleteTextView name = (AutoCompleteTextView) catalogue.findViewById(R.id.product_filter);
		name.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		name.setListSelection(1);
		name.performCompletion();
		shadowOf(Looper.getMainLooper()).idle();
		// The second name entry then narrows those two to one card, which the next checks show is
		// "Eau minerale".
		assertEquals(1, cards.getAdapter().getItemCount());
		// Measuring and laying out the RecyclerView makes it create view holders; before that,
		// findViewHolderForAdapterPosition returns null.
		cards.measure(0, 0);
		cards.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(0);
		assertEquals("Eau minerale", ((TextView) card.itemView.findViewById(R.id.title)).getText().toString());
		// The card's image comes from folder 2, the only one holding a file.
		assertNotNull(((ImageView) card.itemView.findViewById(R.id.imageProduct)).getDrawable());

		card.itemView.performClick();
		Intent details = shadowOf(catalogue).getNextStartedActivity();
		// The details screen is built from the intent the card click started, so its title,
		// reference and visible image belong to product 2.
		ProductDetailsActivity shown = Robolectric.buildActivity(ProductDetailsActivity.class, details).setup().get();
		assertEquals("Eau minerale", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals("Référence : REF-2", ((TextView) shown.findViewById(R.id.ref)).getText().toString());
		assertEquals(android.view.View.VISIBLE, shown.findViewById(R.id.imageProduct).getVisibility());

		// A card rebound for a product without images, or with an empty folder, shows no other product's picture.
		for (String other : new String[] {"Jus", "Biscuits"}) {
			// onQueryTextChange filters by the typed text, and laying out again rebinds the first
			// card to the juice and then the biscuits, neither of which has a picture file.
			catalogue.onQueryTextChange(other);
			cards.measure(0, 0);
			cards.layout(0, 0, 480, 800);
			assertFalse(other, ((ImageView) cards.getChildAt(0).findViewById(R.id.imageProduct)).getDrawable() instanceof BitmapDrawable);
		}
	}

	@Test
	public void olderCatalogueListsFiltersByCategoryAndOpensDetails() throws Exception {
		// Only the juice and the biscuits exist here, and only the biscuits (id 3) have a picture.
		product(1, "Jus d'orange", "Boissons", 120f);
		product(3, "Biscuits", "Epicerie", 75f);
		File images = new File(Environment.getExternalStorageDirectory(), "geocontact/products");
		new File(images, "1").mkdirs(); // no image yet
		new File(images, "3").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(images, "3/biscuits.png"))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ProductCatalogActivity catalogue = Robolectric.setupActivity(ProductCatalogActivity.class);
		ListView list = (ListView) catalogue.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is built fresh and shows the biscuits' thumbnail; the same view is then passed
		// back as the convertView for row 0.
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.thumbnailTwo)).getDrawable());
		// the row reused for the juice shows no biscuits
		assertNull(((ImageView) list.getAdapter().getView(0, row, list).findViewById(R.id.thumbnailTwo)).getDrawable());
		AutoCompleteTextView category = (AutoCompleteTextView) catalogue.findViewById(R.id.category);
		category.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The third category entry leaves one product, and clicking it starts an activity whose
		// "product" extra is that Product.
		category.setListSelection(2);
		category.performCompletion();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Product chosen = (Product) shadowOf(catalogue).getNextStartedActivity().getSerializableExtra("product");
		assertEquals("Biscuits", chosen.getName());

		// the first entry of a dropdown narrowed by typing is the one that matches
		SaleJobsTest.pick(catalogue.findViewById(R.id.product_filter), "Bis");
		// After "Bis" is typed into the name filter, the first list entry is the biscuits.
		assertEquals("Biscuits", ((Product) list.getAdapter().getItem(0)).getName());
		// Typing "Boi" into the category field then leaves one row, the juice, the only "Boissons"
		// product saved in this test.
		SaleJobsTest.pick(category, "Boi");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Jus d'orange", ((Product) list.getAdapter().getItem(0)).getName());
	}
}
