/*
 * Shows the ProductCRM table as a scrollable catalogue and lets the user narrow it three ways. A
 * category dropdown filters rows by category, while a product dropdown copies the chosen name into
 * the action-bar SearchView. Each SearchView text change refetches rows filtered by name, so both
 * routes end in a call to changeCursor on the shared adapter. The dropdown lists come from the
 * ActiveAndroid Product model, while the cards come from the raw ProductCRM table. A menu item
 * hands the activity to OrderUtil.downloadProducts, and a geocontact/products folder on external
 * storage is prepared and passed to the adapter.
 */
package dz.geocontact.newui.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.order.util.OrderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProdactCatalogActivity2 extends AppCompatActivity implements SearchView.OnQueryTextListener{

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProductCatalogAdapter2 mAdapter;
    private File folder;

    /**
     * Zero until onCreateOptionsMenu records the id of the "+" item.
     */
    private int addItemId;

    /**
     * Used as dropdowns: a tap shows the full list, and a pick triggers a query.
     */
    AutoCompleteTextView categorySpinner;
    AutoCompleteTextView productSpinner;

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catalog_receycler_view);

        // Retrieve a RecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        // Improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Retrieve the cursor from Active Android cache (the database)
        SQLiteDatabase db = Cache.openDatabase();

        // Builds <external storage>/geocontact/products.
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        builder.append(File.separator);
        builder.append("geocontact");
        builder.append(File.separator);
        builder.append("products");

        folder = new File(builder.toString());
        if (!folder.exists()) {
            // mkdir creates only the last level, so it succeeds only when the geocontact folder
            // already exists.
            folder.mkdir();
        }

        Cursor cur = db.query("ProductCRM", null, null, null, null, null, null);


        // The fourth argument is null, and the folder is passed on for the adapter to use.
        mAdapter = new ProductCatalogAdapter2(this, cur, mRecyclerView, null, folder);

        mRecyclerView.setAdapter(mAdapter);


        ActionBar supportActionBar = getSupportActionBar();

        supportActionBar.setTitle("Catalogue produit");

        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);




        List<String> outputList = new ArrayList<>();
        // The leading empty entry acts as "all": picking it queries "%%", which matches every
        // non-null category.
        outputList.add("");
        List<Product> query = new Select().from(Product.class)
                .execute();
        for(Product product : query) {

            // contains keeps the list free of duplicates, in first-seen order; the linear search
            // makes this quadratic in the number of products.
            if (!outputList.contains(product.getCategory())) {
                outputList.add(product.getCategory());

            }


        }

        categorySpinner = (AutoCompleteTextView) findViewById(R.id.category);
        productSpinner = (AutoCompleteTextView) findViewById(R.id.product_filter);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, outputList);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        categorySpinner.setAdapter(adapter);

        categorySpinner.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });
        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                SQLiteDatabase db = Cache.openDatabase();

                // A substring match, so choosing "Eau" also shows "Eau gazeuse" rows.
                Cursor cur = db.query("ProductCRM", null, "category LIKE ?", new String[]{"%" + categorySpinner.getText() + "%"}, null, null, null);


                mAdapter.changeCursor(cur);
                mRecyclerView.scrollToPosition(0);

            }
        });


        List<Product> outputListProduct = new Select().from(Product.class)
                .execute();
        // ArrayAdapter labels each entry with the Product's toString.
        ArrayAdapter<Product> adapterProduct = new ArrayAdapter<Product>(this, android.R.layout.simple_dropdown_item_1line, outputListProduct);

        productSpinner.setAdapter(adapterProduct);

        productSpinner.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                productSpinner.showDropDown();
            }
        });
        productSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Copying the text into the SearchView fires onQueryTextChange, which does the
                // name filtering. searchView is only set once the options menu has been created.
                searchView.setQuery(productSpinner.getText(), false);


            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts false so items not handled here, such as the search item, report they were not
        // consumed.
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {

            super.onBackPressed();

            result = true;

        } else if (item.getItemId() == addItemId) {

            OrderUtil.downloadProducts(this);

            result = true;

        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filtres, menu);

        // Add the + icon on the Action bar.
        MenuItem item = menu.add("+");

        // menu.add with only a title assigns no explicit id, so the stored id is what
        // onOptionsItemSelected compares against.
        addItemId = item.getItemId();

        // Always shown in the bar, with a download icon despite the "+" title.
        item.setIcon(R.drawable.ic_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        // Add the search icon on the Action bar.

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Recherche");

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is left to the SearchView, since filtering runs on every text change.
        return false;
    }

        private Cursor filter(String query) {

            SQLiteDatabase db = Cache.openDatabase();


            // Substring match on name; empty text matches every non-null name.
            return db.query("ProductCRM", null, "name LIKE ?", new String[]{"%" + query + "%"}, null, null, null);
        }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Swaps in the filtered rows and scrolls to the first match.
        mAdapter.changeCursor(filter(newText));
        mRecyclerView.scrollToPosition(0);

        return true;
    }

}
