// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.norlalix.plus.OsmandApplication;

/**
 * A list screen of the host: an AppCompatActivity with the list helpers of ListActivity. The list
 * is the content's view with id android.R.id.list, or a ListView made the content when there is none.
 */
public abstract class OsmandListActivity extends AppCompatActivity {
	private ListView listView;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = null;
	}

	public ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
			if (listView == null) {
				listView = new ListView(this);
				listView.setId(android.R.id.list);
				setContentView(listView);
				listView = (ListView) findViewById(android.R.id.list);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick((ListView) parent, view, position, id);
				}
			});
		}
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public OsmandApplication getMyApplication() {
		return (OsmandApplication) getApplication();
	}
}
