/*
 * Lists every Client row as a card and narrows the list as the user types in the action-bar
 * search. onCreate opens the ActiveAndroid database, queries all Client columns and hands the
 * cursor to ClientCardViewAdapter. onCreateOptionsMenu wires the SearchView to this activity, and
 * each text change swaps the adapter's cursor for one filtered on ref. The adapter is created in
 * onCreate, which runs before the menu exists, so it is always set by the time search text
 * arrives.
 */
package dz.geocontact.newui.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.activeandroid.Cache;

import dz.geocontact.R;
import dz.geocontact.pro.database.Entity;

import java.util.List;

public class ClientListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Static, so it holds the adapter of the most recently created instance.
     */
    static ClientCardViewAdapter mAdapter;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;

    public List<Entity> selected;

    public static MenuItem createEventIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Inflated by hand so the floating action button can be removed from the layout, since
        // this screen has no use for it.
        CoordinatorLayout contentView = (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_main_carde_view, null);

        setContentView(contentView);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        contentView.removeView(fab);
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
        // All columns are fetched because ClientCardViewAdapter reads clientID, ref, creditLimit,
        // creditBalance and clientCategory by name.
        Cursor cur = db.query("Client", null, null, null, null, null, null);

        mAdapter = new ClientCardViewAdapter(this, cur, mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);


        ActionBar supportActionBar = getSupportActionBar();

        supportActionBar.setTitle(getString(R.string.costumer_list));

        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filtres, menu);


        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint("Recherche");

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView, because filtering already happens on
        // each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Replaces the adapter's data with the filtered rows, then jumps to the top so the first
        // match is visible.
        mAdapter.changeCursor(filter(newText));
        mRecyclerView.scrollToPosition(0);

        return true;
    }

    private Cursor filter(String query) {

        SQLiteDatabase db = Cache.openDatabase();


        // Substring match on ref: typing "ab" matches "xaby". Empty text gives "%%", which matches
        // every non-null ref, and rows whose ref is null never match.
        return db.query("Client", null, "ref LIKE ?", new String[]{"%" + query + "%"}, null, null, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        // The action-bar home arrow behaves like the back button.
        if (id == android.R.id.home) {

            onBackPressed();

            result = true;

        }  else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
