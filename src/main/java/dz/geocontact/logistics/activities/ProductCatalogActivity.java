/*
 * Shows the stored products as a list with a thumbnail read from a per-product folder in external
 * storage, and lets the user narrow the list by category or down to one product. The products
 * field is loaded in the constructor and replaced by the category and product pickers. Each change
 * builds a new ProductAdapter over it, and tapping a row opens ProductDetailsActivity for
 * products.get(position). The category picker starts with an empty entry that means all products.
 * An action bar item added at runtime asks OrderUtil to download products.
 */
package dz.geocontact.logistics.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.order.util.OrderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductCatalogActivity extends AppCompatActivity {

    private ListView list;
    /**
     * Current contents of the list. Row taps index into it, so it has to hold the same products,
     * in the same order, as the adapter on screen.
     */
    private List<Product> products;
    private Product product;
    private AutoCompleteTextView categorySpinner;
    private AutoCompleteTextView productSpinner;
    private String category;
    /**
     * Id of the download menu item, known only after onCreateOptionsMenu has run.
     */
    private int addItemId;
    /**
     * Root folder of product images, which holds one sub-folder per product.
     */
    private File folder;

    /**
     * The first product query runs when the activity object is constructed, before onCreate. An
     * empty category means no filter.
     */
    public ProductCatalogActivity() {
        products = new Select().from(Product.class).execute();
        category = "";
        product = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catalog);

        getSupportActionBar().setTitle("Catalogue produit");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        categorySpinner = (AutoCompleteTextView) findViewById(R.id.category);
        productSpinner = (AutoCompleteTextView) findViewById(R.id.product_filter);
        list = (ListView) findViewById(R.id.listView);

        // Builds the path geocontact/products under external storage. mkdir creates only the last
        // folder and its result is not checked; the adapter tests isDirectory before it reads any
        // image.
        String folderPath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append("geocontact").append(File.separator).append("products").toString();
        folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }

        final List<String> categoryList = new ArrayList<String>();

        // contains keeps each category once, in the order products first show it, after the
        // leading empty "all" entry. For example, products in A, B, A give "", A, B.
        categoryList.add("");
        for (Product p : products) {

            if (!categoryList.contains(p.getCategory())) {
                categoryList.add(p.getCategory());
            }
        }

        final ProductAdapter adapter = new ProductAdapter(products);
        list.setAdapter(adapter);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, categoryList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        categorySpinner.setAdapter(arrayAdapter);


        categorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                categorySpinner.showDropDown();
            }
        });

        // An empty product table is reported with a short centred toast, and the list stays empty.
        if (products.isEmpty()) {
            CharSequence text = getString(R.string.empty_product);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(ProductCatalogActivity.this, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent i = new Intent(ProductCatalogActivity.this, ProductDetailsActivity.class);
                // The tapped product is passed under the extra key "product".
                i.putExtra("product", products.get(position));

                startActivity(i);
            }
        });

        categorySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The picked entry is a category name, or the empty string, which resets the
                // filter.
                category = arrayAdapter.getItem(position);

                if (category != null) {

                    if (category.equals("")) {

                        // Clears the product filter text, because the list now shows a category
                        // rather than a single product.
                        productSpinner.setText("");
                        products.clear();
                        products = new Select().from(Product.class).execute();

                        ProductAdapter adapter = new ProductAdapter(products);
                        list.setAdapter(adapter);
                        list.invalidateViews();

                    } else {

                        productSpinner.setText("");
                        products.clear();
                        // Keeps only products whose category equals the chosen one exactly.
                        products = new Select().from(Product.class).where("category = ?", category).execute();

                        ProductAdapter adapter = new ProductAdapter(products);
                        list.setAdapter(adapter);
                        list.invalidateViews();
                    }
                }
            }
        });

        // The product filter has its own full list, so it still offers every product after a
        // category has been chosen.
        final List<Product> allProduct = new Select().from(Product.class).execute();
        ArrayAdapter<Product> arrayAdapterProduct = new ArrayAdapter<Product>(this, android.R.layout.simple_dropdown_item_1line, allProduct);

        productSpinner.setAdapter(arrayAdapterProduct);

        productSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                productSpinner.showDropDown();
            }
        });

        productSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the chosen product by id and narrows the list to that one product.
                // position indexes the dropdown adapter, which holds only the products that match.
                product = Product.load(Product.class, (arrayAdapterProduct.getItem(position)).getId());
                products.clear();
                products.add(product);
                ProductAdapter adapter = new ProductAdapter(products);
                list.setAdapter(adapter);

            }
        });

    }

    /**
     * Draws each product row with its name, category and thumbnail. With notify-on-change turned
     * off, changes made through the adapter don't refresh the list by themselves, so callers build
     * a new adapter instead.
     */
    class ProductAdapter extends ArrayAdapter<Product> {
        List<Product> items;

        ProductAdapter(List<Product> items) {
            super(ProductCatalogActivity.this, R.layout.crm_product_adapter, items);
            this.items = new ArrayList<>(items);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused; a new row is inflated only when none is given.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.crm_product_adapter, parent, false);
            }

            Product item = getItem(position);
            TextView label = (TextView) row.findViewById(R.id.crm_product_name);
            TextView labelCategory = (TextView) row.findViewById(R.id.category_name);
            ImageView icon = (ImageView) row.findViewById(R.id.thumbnailTwo);
            label.setText(item.getName());
            labelCategory.setText(item.getCategory());
            // A recycled row keeps no thumbnail of the product it showed before.
            icon.setImageDrawable(null);

            File imageFolder = null;

            // Images of a product are stored in a sub-folder named after its id
            if (folder.isDirectory()) {
                // The sub-folder name is the product id as text.
                imageFolder = new File(folder.getPath(), item.getProductId().toString());
            }
            File[] files = null;

            if (imageFolder != null && imageFolder.isDirectory()) {
                files = imageFolder.listFiles();
            }
            // files is non-null only when that folder exists, and an empty folder has no image.
            // Without a default image the first listed file is used, and listFiles gives no set
            // order.
            if (files != null && files.length > 0) {
                File fileImg;
                if (item.getDefaultImage() == null) {
                    fileImg = files[0];
                } else {
                    // The default image is taken as a file name inside the product's own folder.
                    fileImg = new File(imageFolder, item.getDefaultImage());
                }
                Bitmap bitmap = null;
                try {
                    // If the image can't be read, the trace is printed and the icon stays empty.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(fileImg));
                    icon.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return row;
        }
    }

    /**
     * Up acts as the back button and the download item starts OrderUtil.downloadProducts. Any
     * other item returns false, so it is not consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (itemId == addItemId) {
            OrderUtil.downloadProducts(this);
            return true;
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is titled "+" and shown with a download icon when the action bar has room. Its
        // generated id is kept so onOptionsItemSelected can recognise it.
        MenuItem menuItem = menu.add("+");
        addItemId = menuItem.getItemId();
        menuItem.setIcon(R.drawable.a_9_av_download_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }
}
