/*
 * Lists stored entities, optionally limited to one entity type, with each row showing the distance
 * and a rotated arrow toward the entity from a location passed in the launching intent, plus a
 * quick-action menu per row. onResume loads the entity list and location from intent extras. The
 * search button starts a SearchEntityTask that scans that list on a background thread for entities
 * whose values contain the typed text, measures distance and bearing, sorts them nearest first and
 * hands the result to EntityAdapter. Location and compass callbacks only update the shared
 * location and heading fields and redraw the rows. currentSearchTask is replaced only when it has
 * finished or its request holds no location.
 */
package net.norlalix.plus.activities.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.EntityType;

import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.Location;
import net.norlalix.ResultMatcher;
import net.norlalix.data.LatLon;
import net.norlalix.plus.OsmAndFormatter;
import net.norlalix.plus.OsmAndLocationProvider;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.R;
import net.norlalix.plus.activities.MapActivityActions;
import net.norlalix.plus.activities.OsmandListActivity;

import org.json.JSONException;

public class SearchEntityActivity extends OsmandListActivity
		implements OsmAndLocationProvider.OsmAndCompassListener, OsmAndLocationProvider.OsmAndLocationListener {

	/**
	 * Metres; updateLocation compares the distance between a new fix and the last searched
	 * location against these two thresholds.
	 */
	private static final float MIN_DISTANCE_TO_REFRESH = 5;
	private static final float MIN_DISTANCE_TO_RESEARCH = 20;

	/**
	 * Intent extra keys read in onResume: a serialized EntityType that restricts the list, and a
	 * latitude/longitude pair that must both be present to set location.
	 */
	public static final String ENTITY_TYPE = "ENTITY_TYPE";
	public static final String SEARCH_LAT = "net.norlalix.search_lat";
	public static final String SEARCH_LON = "net.norlalix.search_lon";
	/**
	 * Loaded in onResume and scanned by SearchEntityTask.doInBackground on a background thread; it
	 * is reassigned on every resume.
	 */
	private List<Entity> list;

	private OsmandSettings settings;

	private OsmandApplication app;

	/**
	 * Reference point for distances and arrows; set from intent extras in onResume and by
	 * updateLocation, and null when unknown, in which case rows show no arrow or distance.
	 */
	private Location location = null;

	/**
	 * Latest compass value; it stays null until the first updateCompassValue call, and getView
	 * treats null as 0.
	 */
	private Float heading = null;
	private Path directionPath = new Path();
	// view objects
	private Button searchPOILevel;
	private EditText searchFilter;
	private EntityAdapter amenityAdapter;
	private Handler uiHandler;
	private EntityType filter;
	/**
	 * Arrow box of 24 by 24 before scaling; createDirectionPath multiplies both values by display
	 * density so that DirectionDrawable rotates around the pixel centre.
	 */
	private float width = 24f;
	private float height = 24f ;
	/**
	 * Starts with a null request, so getSearchedLocation returns null and the first
	 * runNewSearchQuery is allowed to replace it.
	 */
	private SearchEntityTask currentSearchTask = new SearchEntityTask(null);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.search_entities);

		getSupportActionBar().setTitle(R.string.searchpoi_activity);
		getSupportActionBar().setIcon(R.drawable.tab_search_poi_icon);
		app = (OsmandApplication) getApplication();
		uiHandler = new Handler();

		searchPOILevel = (Button) findViewById(R.id.SearchPOILevelButton);
		searchFilter = (EditText) findViewById(R.id.SearchFilter);
		// Must run before any row is drawn, because it also rescales the width and height that
		// DirectionDrawable.draw uses.
		directionPath = createDirectionPath();

		settings = ((OsmandApplication) getApplication()).getSettings();

		View.OnClickListener searchPOIhandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text becomes query[0] in doInBackground; the request carries the
				// current location, which may be null.
				String query = searchFilter.getText().toString().trim();
				runNewSearchQuery(
						SearchEntityRequest.buildRequest(location, SearchEntityRequest.SEARCH_FURTHER), query);
			}
		};
		searchPOILevel.setOnClickListener(searchPOIhandler);

		searchFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				// Editing the text makes a new search possible again, even after onResume disabled
				// the button because no type was passed.
				searchPOILevel.setEnabled(true);
				searchPOILevel.setText(R.string.search_button);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		amenityAdapter = new EntityAdapter(new ArrayList<EntityToShow>());
		setListAdapter(amenityAdapter);
	}

	/**
	 * Builds an upward arrow in a 24-unit box and scales it to pixels. Example: harrowL =
	 * sqrt(2*8*8) ≈ 11.31 and hpartArrowL ≈ 3.66. The path starts at (14, 21), rises 15 to (14,
	 * 6), steps out to (17.66, 6), runs to the tip near (12, 0.34), then to (6.34, 6), in to (10,
	 * 6) and down to (10, 21). The result is a shaft 4 wide between x 10 and 14. A second call
	 * would scale width and height twice.
	 */
	private Path createDirectionPath() {
		float sarrowL = 8;
		float harrowL = (float) Math.sqrt(2 * sarrowL * sarrowL);
		int lineHeight = 15;
		int lineWidth = 4;
		float hpartArrowL = (harrowL - lineWidth) / 2;
		Path path = new Path();
		path.moveTo(width / 2, height - ((height - lineHeight) / 3));
		path.rMoveTo(2, 0);
		path.rLineTo(0, -lineHeight);
		path.rLineTo(hpartArrowL, 0);
		path.rLineTo(-harrowL / 2, -harrowL / 2);
		path.rLineTo(-harrowL / 2, harrowL / 2);
		path.rLineTo(hpartArrowL, 0);
		path.rLineTo(0, lineHeight);
		// Resize
		Matrix pathTransform = new Matrix();
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		mgr.getDefaultDisplay().getMetrics(dm);
		// Density converts dp to px; for example, a density of 2.0 turns the 24 box into 48 px.
		pathTransform.postScale(dm.density, dm.density);
		path.transform(pathTransform);
		width = width * dm.density;
		height = height * dm.density;
		return path;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        Bundle bundle = getIntent().getExtras();
        // Both keys must be present; otherwise location is cleared, so a location passed earlier
        // is not kept across resumes.
        if(bundle.containsKey(SEARCH_LAT) && bundle.containsKey(SEARCH_LON)){
        	location = new Location("internal");
            location.setLatitude(bundle.getDouble(SEARCH_LAT));
            location.setLongitude(bundle.getDouble(SEARCH_LON));
        } else {
            location = null;
        }
        
		EntityType filter = (EntityType) bundle.getSerializable(ENTITY_TYPE);
		// Loads all entities of the type through ActiveAndroid, or every entity when no type was
		// passed.
		if(filter != null)
		     list = new Select().from(Entity.class).where("typeId = "+filter.getTypeId()).execute();
		else 
			 
			list = new Select().from(Entity.class).execute();
		// Compared by reference, so the UI is reset only when the passed type object differs from
		// the previous one; with no type, the adapter is emptied and the search button disabled.
		if (filter != this.filter) {
			this.filter = filter;
			if (filter != null) {
				getSupportActionBar().setSubtitle(filter.getName());

			} else {
				amenityAdapter.setNewModel(Collections.<EntityToShow> emptyList(), "");
				searchPOILevel.setText(R.string.search_POI_level_btn);
				searchPOILevel.setEnabled(false);
			}
			// Drops an idle task so that getSearchedLocation reports no searched location for the
			// new type.
			clearSearchQuery();
		}
		
	}

	private Location getSearchedLocation() {
		return currentSearchTask.getSearchedLocation();
	}

	/**
	 * A new task starts only when the current one has finished or its request has no location;
	 * otherwise the click is ignored. It is synchronized with clearSearchQuery so both see the
	 * same currentSearchTask.
	 */
	private synchronized void runNewSearchQuery(SearchEntityRequest request, String query) {
		if (currentSearchTask.getStatus() == AsyncTask.Status.FINISHED || 
				currentSearchTask.getSearchedLocation() == null) {
			currentSearchTask = new SearchEntityTask(request);
			currentSearchTask.execute(query);
		}
	}

	/**
	 * Swaps in an unstarted task with a null request under the same condition as
	 * runNewSearchQuery, so a running search that has a location is left alone.
	 */
	private synchronized void clearSearchQuery() {
		if (currentSearchTask.getStatus() == AsyncTask.Status.FINISHED || 
				currentSearchTask.getSearchedLocation() == null) {
			currentSearchTask = new SearchEntityTask(null);
		}
	}
	@Override
	public void updateLocation(Location location) {
		// listen to the compass only while a location is known
		if (location == null) {
			app.getLocationProvider().registerOrUnregisterCompassListener(false);
		} else {
			app.getLocationProvider().registerOrUnregisterCompassListener(true);
		}
		// With a type set, a redraw happens when nothing has been searched yet or the fix is more
		// than 5 m from the searched location. The 20 m and 5 m checks set the same flag, so 12 m
		// away gives true. With no type, any non-null fix redraws.
		boolean search = false;
		if (location != null && filter != null) {
			Location searchedLocation = getSearchedLocation();
			if (searchedLocation == null) {
				search = true;
			} else if (location.distanceTo(searchedLocation) > MIN_DISTANCE_TO_RESEARCH) {
				search = true;
			} else if (location.distanceTo(searchedLocation) > MIN_DISTANCE_TO_REFRESH) {
				search = true;
			}
		} else if (location != null) {
			search = true;
		}
		if (search) {
			// Only the location field changes here; rows are redrawn with the distances already
			// stored in EntityToShow, and no new search is run.
			this.location = location;
			// Saves the first visible row and its pixel offset so the list keeps its scroll
			// position after invalidation.
			int idx = getListView().getFirstVisiblePosition();
			View vfirst = getListView().getChildAt(0);
			int pos = 0;
			if (vfirst != null) {
				pos = vfirst.getTop();
			}
			amenityAdapter.notifyDataSetInvalidated();
			getListView().setSelectionFromTop(idx, pos);
		}
	}

	@Override
	public void updateCompassValue(float value) {
		heading = value;
		// Coalesces compass updates: while a message with what 5 is pending, new values only
		// update heading, so row redraws are at least 100 ms apart.
		if (!uiHandler.hasMessages(5)) {
			Message msg = Message.obtain(uiHandler, new Runnable() {
				@Override
				public void run() {
					amenityAdapter.notifyDataSetChanged();
				}
			});
			msg.what = 5;
			uiHandler.sendMessageDelayed(msg, 100);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onListItemClick(final ListView parent, final View v, final int position, final long id) {
		// Takes the adapter's displayed item at the clicked position, which may come from a
		// filtered subset.
		final Entity amenity = ((EntityAdapter) getListAdapter()).getItem(position).entity;
		final QuickAction qa = new QuickAction(v);
		String poiSimpleFormat =  amenity.getToShow();
		
		String name = getString(R.string.poi) + " : " + poiSimpleFormat;
		// Opens the map at zoom 16 or higher; for example, a last zoom of 12 gives 16, while 18
		// stays 18.
		int zoom = Math.max(16, settings.getLastKnownMapZoom());
		MapActivityActions.createDirectionsActions(qa, amenity.getLocation(), amenity,
				name, zoom, this, true, null);
		ActionItem poiDescription = new ActionItem();
		poiDescription.setIcon(getResources().getDrawable(R.drawable.list_activities_show_poi_description));
		poiDescription.setTitle(getString(R.string.poi_context_menu_showdescription));
		poiDescription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchEntityActivity.this,
						EntityActivity.class);
				Bundle bundle = new Bundle();
				// EntityActivity receives the entity UUID and MODE 0 through the extras.
				bundle.putSerializable("ENTITY_UUID", amenity.getUuid());
				bundle.putInt("MODE", 0);
				intent.putExtras(bundle);
				SearchEntityActivity.this.startActivity(intent);
			}
		});
		qa.addActionItem(poiDescription);
		// This extra item is added only when the app reports accessibility as enabled.
		if (((OsmandApplication) getApplication()).getInternalAPI()
				.accessibilityEnabled()) {
			ActionItem showDetails = new ActionItem();
			showDetails.setTitle(getString(R.string.show_details));
			qa.addActionItem(showDetails);		
		}
		qa.show();
	}
	/**
	 * One result row: dist in metres and angle in degrees, both from Location.distanceBetween and
	 * both left at 0 when no location was known during the search.
	 */
	private class EntityToShow {
		float angle;
		float dist;
		Entity entity;
	}
	/**
	 * Orders rows nearest first; with no location every dist is 0, and because Collections.sort is
	 * stable, the list keeps its query order.
	 */
	private class EntityToShowComparator implements Comparator<EntityToShow> {

		@Override
		public int compare(EntityToShow lhs, EntityToShow rhs) {
			return Float.compare(lhs.dist, rhs.dist);
		}
	}
	/**
	 * Draws directionPath rotated about the centre of the width-by-height box, in the color chosen
	 * by setOpenedColor.
	 */
	class DirectionDrawable extends Drawable {
		private float angle;
		Paint paintRouteDirection = new Paint();
		public DirectionDrawable() {
			paintRouteDirection.setStyle(Paint.Style.FILL_AND_STROKE);
			paintRouteDirection.setColor(getResources().getColor(R.color.color_unknown));
			paintRouteDirection.setAntiAlias(true);
		}
		
		/**
		 * 0 selects the ok color, -1 the unknown color and any other value the warning color;
		 * getView always passes -1.
		 */
		public void setOpenedColor(int open) {
			if(open == 0) {
				paintRouteDirection.setColor(getResources().getColor(R.color.color_ok));
			} else if(open == -1) {
				paintRouteDirection.setColor(getResources().getColor(R.color.color_unknown));
			} else {
				paintRouteDirection.setColor(getResources().getColor(R.color.color_warning));
			}
		}
		
		public void setAngle(float angle) {
			this.angle = angle;
		}

		@Override
		public void draw(Canvas canvas) {
			// Canvas rotation is clockwise in degrees, so angle 0 leaves the arrow pointing up and
			// 90 turns it to point right.
			canvas.rotate(angle, width / 2, height / 2);
			canvas.drawPath(directionPath, paintRouteDirection);
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
			paintRouteDirection.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paintRouteDirection.setColorFilter(cf);
		}

	}

	/**
	 * Holds the displayed rows, which the filter can narrow, next to originalEntityList, the full
	 * unfiltered set that filtering and SEARCH_FURTHER read.
	 */
	class EntityAdapter extends ArrayAdapter<EntityToShow> {
		private List<EntityToShow> originalEntityList;

		EntityAdapter(List<EntityToShow> list) {
			super(SearchEntityActivity.this, R.layout.searchpoi_list, list);
			originalEntityList = new ArrayList<EntityToShow>(list);
			// Stops each add() from triggering a redraw; callers notify once when they are done.
			this.setNotifyOnChange(false);
		}

		public List<EntityToShow> getOriginalEntityList() {
			return originalEntityList;
		}

		/**
		 * Replaces both the full and the displayed lists, then applies the text filter; filtering
		 * runs asynchronously, so publishResults may refill the rows after this method returns.
		 */
		public void setNewModel(List<EntityToShow> amenityList, String filter) {
			setNotifyOnChange(false);
			originalEntityList = new ArrayList<EntityToShow>(amenityList);
			clear();
			for (EntityToShow obj : amenityList) {
				add(obj);
			}
			getFilter().filter(filter);
			this.setNotifyOnChange(true);
			notifyDataSetChanged();
		}

		/**
		 * Reuses convertView when one is given; with a location it shows a DirectionDrawable and
		 * the formatted distance, otherwise a plain icon and two spaces.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.searchpoi_list, parent, false);
			}
			TextView label = (TextView) row.findViewById(R.id.poi_label);
			ImageView icon = (ImageView) row.findViewById(R.id.poi_icon);


			EntityToShow amenity = getItem(position);
			int open = -1;
			String distance = "  ";
			if (SearchEntityActivity.this.location != null) {
				DirectionDrawable draw = new DirectionDrawable();
				Float f = SearchEntityActivity.this.heading;
				float lastHeading = f != null ? f.floatValue() : 0;
				// angle is the initial bearing from the entity to the user, so adding 180 roughly
				// gives the direction from the user to the entity, and subtracting heading makes
				// it relative to the device. Example: bearing 90 and heading 30 give 240.
				draw.setAngle(amenity.angle - lastHeading + 180);
				draw.setOpenedColor(open);
				icon.setImageDrawable(draw);
				distance = " " + OsmAndFormatter.getFormattedDistance((int) amenity.dist,
						getMyApplication()) + "  ";
			} else {
				if (open == -1)
					icon.setImageResource(R.drawable.poi);
				else if (open == 0)
					icon.setImageResource(R.drawable.opened_poi);
				else
					icon.setImageResource(R.drawable.closed_poi);
			}

			String poiType = amenity.entity.getToShow();
			// The SPANNABLE buffer lets a color span be added afterwards. The span runs from 0 to
			// one character before the end of the distance prefix, so the prefix's last space
			// stays uncolored; with no location, only the first of the two spaces is colored.
			label.setText(distance + poiType, TextView.BufferType.SPANNABLE);
			((Spannable) label.getText()).setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.color_distance)), 0, distance.length() - 1, 0);
			return row;
		}

		/**
		 * Created lazily and then reused, so the same EntityFilter serves every filter call.
		 */
		@Override
		public Filter getFilter() {
			if (listFilter == null)
				listFilter = new EntityFilter();
			return listFilter;
		}

		private EntityFilter listFilter;

		private final class EntityFilter extends Filter {

			/**
			 * Case-insensitive substring match on getToShow over originalEntityList; for example,
			 * "main" matches "Main St". A null or empty constraint returns that list itself,
			 * unfiltered.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<EntityToShow> listToFilter = originalEntityList;
				if (constraint == null || constraint.length() == 0) {
					results.values = listToFilter;
					results.count = listToFilter.size();
				} else {
					String lowerCase = constraint.toString().toLowerCase();
					List<EntityToShow> filter = new ArrayList<EntityToShow>();
					for (EntityToShow item : listToFilter) {
						String lower = item.entity.getToShow().toLowerCase();
						if (lower.indexOf(lowerCase) != -1) {
							filter.add(item);
						}
					}
					results.values = filter;
					results.count = filter.size();
				}
				return results;
			}

			/**
			 * Runs on the UI thread and replaces the displayed rows with the filter results.
			 */
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				for (EntityToShow item : (Collection<EntityToShow>) results.values) {
					add(item);
				}
			}
		}
	}
	
	/**
	 * Pairs a location with a request type; onPreExecute and publish branch only on
	 * NEW_SEARCH_INIT and SEARCH_FURTHER, so SEARCH_AGAIN matches neither branch.
	 */
	static class SearchEntityRequest {
		private static final int SEARCH_AGAIN = 1;
		private static final int SEARCH_FURTHER = 3;
		private static final int NEW_SEARCH_INIT = 2;
		private int type;
		private Location location;

		public static SearchEntityRequest buildRequest(Location l,
				int type) {
			SearchEntityRequest req = new SearchEntityRequest();
			req.type = type;
			req.location = l;
			return req;
		}
	}
	/**
	 * Runs the search on a background thread over the activity's list, with onPreExecute and
	 * onPostExecute on the UI thread around it.
	 */
	class SearchEntityTask extends AsyncTask<String, EntityToShow, List<EntityToShow>> implements ResultMatcher<EntityToShow> {

		private SearchEntityRequest request;
		/**
		 * Ids already passed to publish during this run; it is null until onPreExecute, so publish
		 * rejects everything before then.
		 */
		private TLongHashSet existingObjects = null;
		/**
		 * Ids shown before a SEARCH_FURTHER run, taken from the adapter's full list, so that
		 * publish skips them.
		 */
		private TLongHashSet updateExisting;

		public SearchEntityTask(SearchEntityRequest request) {
			this.request = request;
		}
		
		Location getSearchedLocation() {
			return request != null ? request.location : null;
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
			searchPOILevel.setEnabled(false);
			existingObjects = new TLongHashSet();
			updateExisting = new TLongHashSet();
			// request is dereferenced here; the only execute call, in runNewSearchQuery, receives
			// a request built on each button click. NEW_SEARCH_INIT empties the displayed rows
			// first.
			if (request.type == SearchEntityRequest.NEW_SEARCH_INIT) {
				amenityAdapter.clear();
			} else if (request.type == SearchEntityRequest.SEARCH_FURTHER) {
				// remember the ids already shown
				List<EntityToShow> list = amenityAdapter.getOriginalEntityList();
				for (EntityToShow e : list) {
					updateExisting.add(getEntityId(e));
				}
			}
		}
		
		private long getEntityId(EntityToShow entityToShow) {
			return entityToShow.entity.getId();
		}

		@Override
		protected void onPostExecute(List<EntityToShow> result) {
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			searchPOILevel.setEnabled(
					true);
			searchPOILevel.setText(R.string.search_POI_level_btn);
			// The sorted result replaces everything shown, including rows added through
			// onProgressUpdate, with an empty filter.
			amenityAdapter.setNewModel(result, "");
		}


		@Override
		protected void onProgressUpdate(EntityToShow... values) {
			// Appends the rows streamed through publishProgress to the displayed list.
			for (EntityToShow v : values) {
				amenityAdapter.add(v);
			}
		}

		@Override
		protected List<EntityToShow> doInBackground(String... query) {
			
			List<EntityToShow> toReturn = new ArrayList<>();
			// Checks each entity's getValues() for the query string; an entity whose values throw
			// JSONException is logged and skipped.
			for(Entity entity : list){
				try {
					if(entity.getValues().contains(query[0])){
						EntityToShow ent = new EntityToShow();
						ent.entity = entity;
						// Reads the activity's location once per entity, so the null check and the
						// coordinates use the same fix.
						Location loc = location;
						if (loc != null) {
							float[] mes = new float[2];
							LatLon latLon = new LatLon(entity.getLatitude(), entity.getLongitude());
							// Fills mes[0] with the distance in metres and mes[1] with the initial
							// bearing in degrees, measured from the entity to the user's location.
							android.location.Location.distanceBetween(latLon.getLatitude(), latLon.getLongitude(),
								loc.getLatitude(), loc.getLongitude(), mes);
							ent.angle = mes[1];
							ent.dist = mes[0];

						}
						toReturn.add(ent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Sorts nearest first using EntityToShowComparator.
			Collections.sort(toReturn,new EntityToShowComparator());
			return toReturn;
		}

		/**
		 * ResultMatcher callback that accepts each id once per run. It returns false for repeats
		 * or before onPreExecute. A new id returns true even when SEARCH_FURTHER does not show it
		 * because it was already listed; other request types show nothing.
		 */
		@Override
		public boolean publish(EntityToShow object) {
			long id = getEntityId(object);
			if (existingObjects == null || existingObjects.contains(id)) {
				return false;
			}
			existingObjects.add(id);
			if (request.type == SearchEntityRequest.NEW_SEARCH_INIT) {
				publishProgress(object);
			} else if (request.type == SearchEntityRequest.SEARCH_FURTHER) {
				if (!updateExisting.contains(id)) {
					publishProgress(object);
				}
			}
			return true;
		}

	}
}
