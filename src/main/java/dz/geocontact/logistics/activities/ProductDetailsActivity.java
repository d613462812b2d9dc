/*
 * Shows a product read from the intent, and closes at once when there is none. Each text row falls
 * back to "-" for a missing value, with the price going through FormatageSI. getPicture looks up
 * the image file, which SignatureWidget.decodeFile decodes for the image view; the view is hidden
 * when no file is found.
 */
package dz.geocontact.logistics.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.newui.widget.SignatureWidget;

import java.io.File;

/**
 * One product of the catalogue (extra "product"): its picture, reference, category, price before
 * tax, VAT rate and description. The picture comes from the catalogue folder
 * geocontact/products/<productId>/ on external storage, as in the catalogue list.
 */
public class ProductDetailsActivity extends AppCompatActivity {
    public static final String PRODUCT = "product";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        // This is null when the extra is missing; that case is handled below, after the action bar
        // is set up.
        Product product = (Product) getIntent().getSerializableExtra(PRODUCT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        if (product == null) {
            // Returning here keeps the rest of onCreate from reading a null product.
            finish();
            return;
        }
        actionBar.setTitle(product.getName());

        ((TextView) findViewById(R.id.title)).setText(product.getName());
        ((TextView) findViewById(R.id.ref)).setText("Référence : " + valueOf(product.getReference()));
        ((TextView) findViewById(R.id.category)).setText("Catégorie : " + valueOf(product.getCategory()));
        ((TextView) findViewById(R.id.price)).setText("Prix HT : "
                + (product.getPrice() != null ? FormatageSI.getFormatPrix(product.getPrice()) : "-"));
        ((TextView) findViewById(R.id.tva)).setText("TVA : "
                + (product.getTva() != null ? product.getTva() + " %" : "-"));
        ((TextView) findViewById(R.id.description)).setText(valueOf(product.getDescription()));

        ImageView image = (ImageView) findViewById(R.id.imageProduct);
        File picture = getPicture(product);
        if (picture != null) {
            // The file is decoded again each time the activity is created; nothing keeps the
            // bitmap between screens.
            image.setImageBitmap(SignatureWidget.decodeFile(picture, 400, 400));
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private static String valueOf(String text) {
        // Maps null to "-". An empty string is kept as it is, so it shows blank.
        return text != null ? text : "-";
    }

    /**
     * The product's default image, or the first file of its folder when it names none; null when
     * there is no picture.
     */
    private File getPicture(Product product) {
        // For productId 12, this is <external storage>/geocontact/products/12.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "geocontact" + File.separator + "products" + File.separator + product.getProductId());
        // A named default image must exist as a regular file. If it does not, the result is null
        // and the folder's other files are not tried.
        if (product.getDefaultImage() != null) {
            File file = new File(folder, product.getDefaultImage());
            return file.isFile() ? file : null;
        }
        // listFiles gives null when the folder is missing or is not a directory. It returns
        // entries in no guaranteed order, so the "first" file is not fixed by name.
        File[] images = folder.listFiles();
        return images != null && images.length > 0 ? images[0] : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
