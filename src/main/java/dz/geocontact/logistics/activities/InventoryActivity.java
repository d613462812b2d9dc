/*
 * Hosts three tab-like views in one fragment container: the inventory list, the wallet and the
 * unsold-product list, switched by three buttons. Each button replaces the container's fragment
 * with one of three instances created once in onCreate. It then disables itself and shades itself
 * _600 while re-enabling the other two with shade _800, so after any click the disabled button
 * marks the visible fragment. The action bar's home arrow acts as the back key.
 */
package dz.geocontact.logistics.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import dz.geocontact.R;

public class InventoryActivity extends AppCompatActivity {


    Button inventoryBtn;
    Button walletButton;
    Button returnProductButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        inventoryBtn = (Button) findViewById(R.id.inventory);
        walletButton = (Button) findViewById(R.id.wallet);
        returnProductButton = (Button) findViewById(R.id.returnList);

        // Created once and reused by every click, so switching back to a tab reattaches the same
        // instance instead of building a new one.
        final Fragment inventoryFragment = new InventoryActivityFragment();
        final Fragment walletFragment = new WalletFragment();
        final Fragment returnPlist = new UnsoldProductListFragment();

        //put first fragment, in place of any fragment restored with the saved state, so the
        //container holds one fragment and it matches the buttons of the layout
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, inventoryFragment);
        fragmentTransaction.commit();

        // Every click handler follows the same order: commit the replace first, then reset all
        // three buttons. A disabled button cannot fire again, so tapping the visible tab does not
        // run another transaction.
        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment, walletFragment);
                fragmentTransaction.commit();
                walletButton.setEnabled(false);
                walletButton.setBackgroundColor(getResources().getColor(R.color._600));
                inventoryBtn.setEnabled(true);
                returnProductButton.setEnabled(true);
                inventoryBtn.setBackgroundColor(getResources().getColor(R.color._800));
                returnProductButton.setBackgroundColor(getResources().getColor(R.color._800));

            }
        });
        inventoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment, inventoryFragment);
                fragmentTransaction.commit();
                walletButton.setEnabled(true);
                returnProductButton.setEnabled(true);
                walletButton.setBackgroundColor(getResources().getColor(R.color._800));
                inventoryBtn.setEnabled(false);
                inventoryBtn.setBackgroundColor(getResources().getColor(R.color._600));
                returnProductButton.setBackgroundColor(getResources().getColor(R.color._800));

            }
        });
        returnProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment, returnPlist);
                fragmentTransaction.commit();
                walletButton.setEnabled(true);
                returnProductButton.setEnabled(false);
                returnProductButton.setBackgroundColor(getResources().getColor(R.color._600));
                inventoryBtn.setEnabled(true);
                inventoryBtn.setBackgroundColor(getResources().getColor(R.color._800));
                walletButton.setBackgroundColor(getResources().getColor(R.color._800));

            }
        });
        // getSupportActionBar must return non-null here, which needs a theme that supplies an
        // action bar.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Handled like the back key rather than navigating up to a parent activity; result
            // true marks the event as consumed.
            case android.R.id.home:
                // App icon in action bar clicked; go home
                onBackPressed();
                result = true;
                break;
            default:
                // Other items go to the default handling, and its return value is passed through.
                result = super.onOptionsItemSelected(item);
        }

        return result;

    }

}
