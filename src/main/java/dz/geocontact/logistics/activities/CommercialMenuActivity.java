/*
 * Home menu shown as a staggered grid of nine coloured tiles. onCreate measures the display minus
 * the status bar, gives 30% of the height to the header and the rest to the menu, and picks
 * portrait or landscape by comparing height with width. It then builds MenuItems, each bound to an
 * Intent, and ItemAdapter draws each tile and starts its Intent on click. The height field is
 * shared: after onCreate it holds the menu height that ItemAdapter divides to size tiles. The sale
 * and payment tiles choose their target activity by comparing getDeviceName() with "Unknown SQ27".
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;

import dz.geocontact.R;
import dz.geocontact.logistics.SaleWithoutPrinterActivity;
import dz.geocontact.logistics.utils.MenuItem;
import dz.geocontact.newui.activity.ClientListActivity;
import dz.geocontact.newui.activity.ProdactCatalogActivity2;

import java.util.ArrayList;
import java.util.List;

public class CommercialMenuActivity extends Activity{
    private ImageView headerLogo;
    /**
     * Set once in onCreate and read by ItemAdapter to choose tile heights, so it reflects the
     * shape of the screen when the activity was created.
     */
    private boolean portrait;
    private int rotation;
    int width;
    /**
     * Holds the display height minus the status bar, then is cut down to the menu's share. For
     * example, a 1920 px display with a 60 px status bar gives 1860, so the header gets 558 and
     * height becomes 1302.
     */
    int height;
    LinearLayout headerLayout,menuLayout;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commercial_menu);
        int appHeight;

        StaggeredGridView staggeredGridView = (StaggeredGridView) findViewById(R.id.grid_view);



        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        // Looks up the status_bar_height dimension by name in the android package; when it is
        // absent the id is 0, statusBarHeight stays 0 and the full display height is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        width = size.x;
        height = size.y-statusBarHeight;

        // A square screen, where height equals width, counts as landscape.
        portrait = (height > width ? true : false);

        headerLayout= (LinearLayout) findViewById(R.id.headerID);
        menuLayout= (LinearLayout) findViewById(R.id.menuID);
        headerLogo=(ImageView)findViewById(R.id.headerLogo);



        ViewGroup.LayoutParams params =  headerLayout.getLayoutParams();
        ViewGroup.LayoutParams paramsMenu =  menuLayout.getLayoutParams();
        // Integer division truncates: a height of 1860 gives headerHeight 558 and logoHeight
        // 30*558/100 = 167.
        int headerHeight=(height*30)/100;
        int logoHeight= (30*headerHeight)/100;

        headerLogo.getLayoutParams().height=logoHeight;

        params.height =(height*30)/100;
        appHeight=(height*30)/100;
        // la hauteur restante sert au menu et au dimensionnement des éléments
        height = height-appHeight;
        paramsMenu.height= height;


        rotation = display.getRotation();


        List<MenuItem> listItem = new ArrayList<>();
        // Both branches build the same nine tiles. Only positions 5 to 8 are in a different order,
        // and that matters because ItemAdapter sizes portrait tiles by position.
        if(portrait==true){

            listItem.add(new MenuItem("Liste des Clients","Liste des Clients",getResources().getColor(R.color._700),R.drawable.ic_address_book,new Intent(this,ClientListActivity.class)));
            listItem.add(new MenuItem("Load",getResources().getString(R.string.load),getResources().getColor(R.color._500),R.drawable.ic_chargement_icon,new Intent(this,LoadedActivity.class)));
            listItem.add(new MenuItem("unload",getResources().getString(R.string.unload),getResources().getColor(R.color._600),R.drawable.ic_dechargement_icon,new Intent(this, UnloadActivity.class)));
            listItem.add(new MenuItem("Catalogue","Catalogue",getResources().getColor(R.color._400),R.drawable.ic_catalog_icon,new Intent(this,ProdactCatalogActivity2.class)));
            listItem.add(new MenuItem("inventory",getResources().getString(R.string.inventory),getResources().getColor(R.color._800),R.drawable.ic_inventaire_icon,new Intent(this, InventoryActivity.class)));
            listItem.add(new MenuItem("Order",getResources().getString(R.string.sale),getResources().getColor(R.color._300),R.drawable.ic_commande_icon,getChoixActivity()));
            listItem.add(new MenuItem("Invendus",getResources().getString(R.string.unsold),getResources().getColor(R.color._700),R.drawable.ic_invendu_icon,new Intent(this, UnsoldProductActivity.class)));
            listItem.add(new MenuItem("Delivery",getResources().getString(R.string.delivery),getResources().getColor(R.color._400),R.drawable.ic_livraison_icon,new Intent(this,OrdersListActivity.class)));
            listItem.add(new MenuItem("Payment",getResources().getString(R.string.payments),getResources().getColor(R.color._900),R.drawable.ic_payment_icon,getPaiement()));

        }else {
            listItem.add(new MenuItem("Liste des Clients","Liste des Clients",getResources().getColor(R.color._700),R.drawable.ic_address_book,new Intent(this,ClientListActivity.class)));
            listItem.add(new MenuItem("Load",getResources().getString(R.string.load),getResources().getColor(R.color._500),R.drawable.ic_chargement_icon,new Intent(this,LoadedActivity.class)));
            listItem.add(new MenuItem("unload",getResources().getString(R.string.unload),getResources().getColor(R.color._600),R.drawable.ic_dechargement_icon,new Intent(this,UnloadActivity.class)));
            listItem.add(new MenuItem("Catalogue","Catalogue",getResources().getColor(R.color._400),R.drawable.ic_catalog_icon,new Intent(this,ProdactCatalogActivity2.class)));
            listItem.add(new MenuItem("inventory",getResources().getString(R.string.inventory),getResources().getColor(R.color._800),R.drawable.ic_inventaire_icon,new Intent(this,InventoryActivity.class)));
            listItem.add(new MenuItem("Invendus",getResources().getString(R.string.unsold),getResources().getColor(R.color._700),R.drawable.ic_invendu_icon,new Intent(this,UnsoldProductActivity.class)));
            listItem.add(new MenuItem("Order",getResources().getString(R.string.sale),getResources().getColor(R.color._300),R.drawable.ic_commande_icon,getChoixActivity()));
            listItem.add(new MenuItem("Payment",getResources().getString(R.string.payments),getResources().getColor(R.color._900),R.drawable.ic_payment_icon,getPaiement()));
            listItem.add(new MenuItem("Delivery",getResources().getString(R.string.delivery),getResources().getColor(R.color._400),R.drawable.ic_livraison_icon,new Intent(this,OrdersListActivity.class)));

        }

        ItemAdapter adapter = new ItemAdapter(listItem);
        staggeredGridView.setAdapter(adapter);


    }
    /**
     * Returns SaleWithPrinterActivity only when getDeviceName() is exactly "Unknown SQ27", and
     * SaleWithoutPrinterActivity for every other device.
     */
    private Intent getChoixActivity(){
        Toast.makeText(this,getDeviceName(),Toast.LENGTH_LONG);
        if (!getDeviceName().equals("Unknown SQ27")){
            return new Intent(this, SaleWithoutPrinterActivity.class);
        }
        else {
            return new Intent(this, SaleWithPrinterActivity.class);
        }
    }
    /**
     * Uses the same exact device-name test as getChoixActivity: PaymentWithPrinterActivity on a
     * match, PaymentWithoutPrinterActivity otherwise.
     */
    private Intent getPaiement(){
        if (getDeviceName().equals("Unknown SQ27")){
            return new Intent(this, PaymentWithPrinterActivity.class);
        }
        else {
            return new Intent(this, PaymentWithoutPrinterActivity.class);
        }
    }
    /**
     * Returns the model alone when it already starts with the manufacturer (case-sensitive),
     * otherwise the manufacturer, a space and the model, with only the first letter capitalized.
     * For example, manufacturer "unknown" and model "SQ27" give "Unknown SQ27".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * A null or empty string gives ""; only the first character is upper-cased and the rest is
     * left unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }




    /**
     * Keeps its own copy of the list in items, but getView reads tiles through getItem, which uses
     * the list passed to the ArrayAdapter constructor.
     */
    class ItemAdapter extends ArrayAdapter<MenuItem> {
        List<MenuItem> items;

        ItemAdapter(List<MenuItem> items) {
            super(CommercialMenuActivity.this, R.layout.commercial_menu_item, items);
            this.items = new ArrayList<>(items);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; colour, text, icon, height and listener are all set
            // again below, so it shows the new item.
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.commercial_menu_item, parent, false);
            }

            final MenuItem item = getItem(position);
            LinearLayout button = (LinearLayout) row.findViewById(R.id.crm_item_name);
            TextView text = (TextView) row.findViewById(R.id.textID);
            ImageView img=(ImageView)row.findViewById(R.id.imgID);

            button.setBackgroundColor(item.color);
            text.setText(item.name);
            img.setBackgroundResource(item.icon);
            // Minimum heights in portrait: positions 0, 3, 5 and 8 get a quarter of the menu
            // height, 1, 2, 4 and 6 a sixth, and 7 a third. With height 1302 that is 325, 217 and
            // 434 px.
            if (portrait==true){
                if (position == 0) {

                    button.setMinimumHeight(height/4);
                }
                if (position == 1) {

                    button.setMinimumHeight(height/6);
                }
                if (position == 2) {

                    button.setMinimumHeight(height/6);
                }
                if (position == 3) {

                    button.setMinimumHeight(height/4);
                }
                if (position == 4) {

                    button.setMinimumHeight(height/6);
                }
                if (position == 5) {

                    button.setMinimumHeight(height/4);
                }
                if (position == 6) {

                    button.setMinimumHeight(height/6);
                }
                if (position == 7) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 8) {

                    button.setMinimumHeight(height/4);
                }
            }

            else {
                // In landscape every tile gets a third of the menu height; a position past 8 would
                // get no minimum set here.
                if (position == 0) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 1) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 2) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 3) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 4) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 5) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 6) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 7) {

                    button.setMinimumHeight(height/3);
                }
                if (position == 8) {

                    button.setMinimumHeight(height/3);
                }
            }

            // The listener goes on the inner LinearLayout, and the final item lets the click start
            // the Intent built in onCreate for that tile.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(item.intent);

                }
            });
            return row;
        }

    }
}
