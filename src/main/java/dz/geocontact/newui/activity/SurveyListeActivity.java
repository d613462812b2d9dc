/*
 * Lists every Survey row in a RecyclerView backed by a raw cursor on the Survey table, with the
 * survey count in the action bar title. Typing in the search view replaces the adapter's cursor
 * with one filtered on questName and scrolls back to the top. The home arrow acts as the back
 * button.
 */
package dz.geocontact.newui.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Survey;

import java.util.List;

public class SurveyListeActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


	RecyclerView mRecyclerView;
	/**
	 * Static, so every instance of this activity shares one adapter, and each onCreate replaces
	 * it.
	 */
	static SurveyCardViewAdapter mAdapter;
	RecyclerView.LayoutManager mLayoutManager;
	public List<Entity> selected;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity_card_view_survey);
		mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		SQLiteDatabase db = Cache.openDatabase();
		// All columns of all rows are fetched, which gives the adapter the _id, questName,
		// entityName and date columns it reads.
		Cursor cursor = db.query("Survey", null, null, null, null, null, null);
		mAdapter = new SurveyCardViewAdapter(this,cursor, mRecyclerView);
		mRecyclerView.setAdapter(mAdapter);

		ActionBar actionBar = getSupportActionBar();
		// The count comes from a separate ActiveAndroid query that loads every Survey object.
		actionBar.setTitle(getString(R.string.fromulaires)+" : "+new Select().from(Survey.class).execute().size());
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);


	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_filtres, menu);

		MenuItem item = menu.findItem(R.id.action_search);

		SearchView searchView =
				(SearchView) MenuItemCompat.getActionView(item);
		searchView.setQueryHint("Recherche");
		searchView.setOnQueryTextListener(this);

		return true;

	}


	@Override
	public boolean onQueryTextSubmit(String newText) {
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens on every keystroke.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mAdapter.changeCursor(filter(newText));
		// The filtered list can be shorter than the old one, so the view jumps back to the first
		// row.
		mRecyclerView.scrollToPosition(0);
		return true;
	}

	private Cursor filter(String newText) {
		SQLiteDatabase db = Cache.openDatabase();
		// The text is wrapped in %: "vis" becomes "%vis%", matching "Revisite", since SQLite LIKE
		// ignores ASCII case. Empty text gives "%%", which matches every row with a non-null
		// questName, and any % or _ typed by the user acts as a wildcard.
		return db.query("Survey", null, "questName LIKE ?", new String[]{"%"+newText+"%"}, null, null, null);
	}



}
