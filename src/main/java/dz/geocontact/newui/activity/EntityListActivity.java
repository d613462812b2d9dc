package dz.geocontact.newui.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.Cache;

import dz.geocontact.R;
import dz.geocontact.calendar.database.Event;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.norlalix.plus.OsmandApplication;

/**
 * Address book: every Entity row as a card, narrowed by display name as the user types in the
 * search view. While cards are selected, the action bar offers to plan an appointment (a calendar
 * Event) with each selected entity.
 */
public class EntityListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    EntityCardViewAdapter mAdapter;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;

    private MenuItem createEventItem;
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CoordinatorLayout contentView = (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_main_carde_view, null);
        setContentView(contentView);
        // The shared layout carries a floating button this screen does not use.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        contentView.removeView(fab);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new EntityCardViewAdapter(this, filter(query), mRecyclerView, getCurrentLocation());
        mRecyclerView.setAdapter(mAdapter);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle("Carnet d'adresses");
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An entity edited from this list comes back with its new name and position.
        mAdapter.changeCursor(filter(query));
        mAdapter.setLocation(getCurrentLocation());
    }

    /**
     * The host's last known fix as an android Location, or null when there is none.
     */
    private Location getCurrentLocation() {
        net.norlalix.Location last = ((OsmandApplication) getApplication()).getLocationProvider().getLastKnownLocation();
        if (last == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(last.getLatitude());
        location.setLongitude(last.getLongitude());
        return location;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filtres, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint("Recherche");
        searchView.setOnQueryTextListener(this);

        createEventItem = menu.add(getString(R.string.new_event));
        createEventItem.setIcon(R.drawable.ic_menu_my_calendar);
        createEventItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        createEventItem.setVisible(!mAdapter.getListSelectEntity().isEmpty());
        createEventItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showEventDialog();
                return true;
            }
        });
        return true;
    }

    /**
     * Called by the adapter each time the selection changes: the appointment action shows only
     * while at least one card is selected.
     */
    public void showEnetInMenu(boolean show) {
        if (createEventItem != null) {
            createEventItem.setVisible(show);
        }
    }

    /**
     * Asks for a title, a day and an hour, then saves one unsent Event of one hour per selected
     * entity, for the calendar sync to send.
     */
    private void showEventDialog() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(this);
        title.setHint("Titre");
        final DatePicker datePicker = new DatePicker(this);
        datePicker.setCalendarViewShown(false);
        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(true);
        layout.addView(title);
        layout.addView(datePicker);
        layout.addView(timePicker);
        android.widget.ScrollView scrollView = new android.widget.ScrollView(this);
        scrollView.addView(layout);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.new_event))
                .setView(scrollView)
                .setNegativeButton(R.string.default_buttons_cancel, null)
                .setPositiveButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar begin = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        Calendar end = (Calendar) begin.clone();
                        end.add(Calendar.HOUR_OF_DAY, 1);

                        HashMap<Integer, String> selection = mAdapter.getListSelectEntity();
                        for (String uuid : selection.values()) {
                            Event event = new Event();
                            event.setTitle(title.getText().toString());
                            event.setBegin(begin.getTime());
                            event.setEnd(end.getTime());
                            event.setEntityUuid(uuid);
                            event.setSynch(false);
                            event.save();
                        }
                        Toast.makeText(EntityListActivity.this, selection.size() + " rendez-vous créé(s)",
                                Toast.LENGTH_SHORT).show();
                        mAdapter.clearListSelectEntity();
                        showEnetInMenu(false);
                    }
                }).show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // Selection is kept by position, so it no longer matches the rows of a new cursor.
        mAdapter.clearListSelectEntity();
        showEnetInMenu(false);
        mAdapter.changeCursor(filter(newText));
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Entities whose display name contains the text, in name order. The text is bound as an
     * argument.
     */
    private Cursor filter(String query) {
        SQLiteDatabase db = Cache.openDatabase();
        if (query == null || query.isEmpty()) {
            return db.query("Entity", null, null, null, null, null, "toShow COLLATE NOCASE");
        }
        return db.query("Entity", null, "toShow LIKE ?", new String[]{"%" + query + "%"}, null, null,
                "toShow COLLATE NOCASE");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
