/*
 * Shows one client in four tabs: a ViewPager fed by TabsAdapter, which TabLayout follows for its
 * titles and selection. The activity itself only uses the Client extra for the action bar title.
 * getItem picks a fragment for each position, and chooses the printer version of the details tab
 * by comparing a device name built from Build.MANUFACTURER and Build.MODEL.
 */
package dz.geocontact.logistics.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;

/**
 * A client's details and histories in four tabs. The fragments read the Client from this
 * activity's intent (extra CLIENT). The details tab has a print button on the printer terminal.
 */
public class ClientDetailsTabsActivity extends AppCompatActivity {
    public static final String CLIENT = "CLIENT";

    /**
     * The order matches the cases in getItem, and getCount comes from this array's length. A new
     * title therefore needs a matching case, or it gets the default fragment.
     */
    private static final String[] TITLES = {"Client", "Paiements", "Commandes", "Livraisons"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_details_tabs);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        Client client = (Client) getIntent().getSerializableExtra(CLIENT);
        ActionBar actionBar = getSupportActionBar();
        // Without the extra, the title is left as it was.
        if (client != null) {
            actionBar.setTitle(client.getRef());
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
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

    /**
     * Same test as CommercialMenuActivity: the model alone when it starts with the manufacturer,
     * otherwise the manufacturer, a space and the model, first letter upper-cased.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The test is case sensitive. A manufacturer "Unknown" with model "SQ27" does not start
        // the model, so the result is "Unknown SQ27", the name that getItem looks for.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes: "lge" gives "Lge".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // The name match below is exact, so any other spelling of the manufacturer or
                // model gets the plain details fragment.
                case 0:
                    // The printer terminal prints the histories from the details tab.
                    if (getDeviceName().equals("Unknown SQ27")) {
                        return new ClientDetailsPrinterFragment();
                    }
                    return new ClientDetailsFragment();
                case 1:
                    return new PaymentHistoryFragment();
                case 2:
                    return new OrderHistoryFragment();
                // Position 3, and any position beyond it, falls to this branch.
                default:
                    return new DeliveryHistoryActivity();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
