/*
 * Lists every stored Entity in a filterable list, each row showing the distance and a direction
 * arrow from the device's last recorded location. The ACTION extra picks what a tap does: open the
 * GQGPlugin context menu for the entity, or confirm and store the coordinates passed in the intent
 * on it. EntityAdapter keeps the full list and EntityFilter narrows the shown rows by the search
 * text. createDirectionPath builds one shared arrow path that every DirectionDrawable rotates and
 * paints.
 */
package dz.geocontact.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.plugin.GQGPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.norlalix.Location;
import net.norlalix.data.LatLon;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmAndFormatter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;

/**
 * Activity listing the stored entities, with a search filter.
 */
public class EntityListActivity extends Activity 
{
	/**
	 * Intent extra keys read in onCreate; the result intent also reuses the literal LATITUDE and
	 * LONGITUDE keys for the entity's coordinates.
	 */
	public static final String LONGITUDE = "LONGITUDE";
	public static final String LATITUDE = "LATITUDE";
	public static final String ACTION = "ACTION";
	
	/**
	 * Values of the ACTION extra: ACTION_ACTIVITY opens the plugin menu on a tap, ACTION_GEO
	 * assigns lat and lon to the tapped entity.
	 */
	public static final int ACTION_ACTIVITY = 1;
	public static final int ACTION_GEO = 2;
	
	OsmandApplication app;
	
	/**
	 * Target coordinates, read only when action is ACTION_GEO; otherwise they stay 0.
	 */
	private double lon;
	private double lat;
	
	private ListView list;
	private EditText inputSearch;
    /**
     * Degrees subtracted from each row's bearing before rotating its arrow; while null it counts
     * as 0.
     */
    private Float heading = null;
    private Path directionPath =  new Path();
    /**
     * Read once in onCreate; when null, rows get no arrow and no distance, and showMenu passes 0,
     * 0.
     */
    private Location location;
    /**
     * Arrow box size in dp until createDirectionPath multiplies both by the display density.
     */
    private float width = 24;
    private float height = 24;
    private int action = -1;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_entities);
		list = (ListView)findViewById(R.id.listView);
		// Also scales width and height by the display density, so it runs once.
		directionPath = createDirectionPath();
		
    	// A missing ACTION extra falls back to ACTION_ACTIVITY.
    	action = getIntent().getIntExtra(ACTION, ACTION_ACTIVITY);
	    app =((OsmandApplication) getApplicationContext());
		location = app.getLocationProvider().getLastRecordedLocation();

		if (action == ACTION_GEO)
		{
	    	lat = getIntent().getDoubleExtra(LATITUDE, 0.0);
	    	lon = getIntent().getDoubleExtra(LONGITUDE, 0.0);
	    }
    	
	    // Loads all entities in one query; the adapter copies this list as the unfiltered source
	    // for searches.
	    List<Entity> lst = new Select().from(Entity.class).execute();
		final EntityAdapter adapter = new EntityAdapter(lst);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the adapter's current, possibly filtered, contents, so it
				// matches the tapped row.
				final Entity obj = adapter.getItem(position);
           	 			
				if(action == ACTION_ACTIVITY)
				{
					showMenu(obj);
				}
				else if(action == ACTION_GEO)
				{
					new AlertDialog.Builder(EntityListActivity.this)
			        .setTitle("Géolocalisé d'un POI")
			        .setMessage("Êtes-vous sûr de vouloir géolocaliser le POI : "+obj.getToShow()+" ?")
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// The creation point is overwritten only when a last known location
			            	// exists.
			            	Location l = ((OsmandApplication)getApplicationContext()).getLocationProvider().getLastKnownLocation();
			            	if(l != null)
			            	{
			            		obj.setCreationLatitude(l.getLatitude());
			            		obj.setCreationLongitude(l.getLongitude());
			            	}
			        		
			        		// The entity takes the coordinates passed in, is marked not
			        		// synchronised and saved before the result goes back.
			        		obj.setLatitude(lat);
			        		obj.setLongitude(lon);
			        		obj.setSynch(false);
			        		obj.save();
			        		
			            	// The result reuses the launching intent, so its original extras
			            	// return alongside MENU_OBJECT and the entity's coordinates.
			            	EntityListActivity.this.getIntent().putExtra("MENU_OBJECT", obj);
			            	EntityListActivity.this.getIntent().putExtra("LATITUDE", obj.getLatitude());
			            	EntityListActivity.this.getIntent().putExtra("LONGITUDE", obj.getLongitude());
			            	EntityListActivity.this.setResult(Activity.RESULT_OK, EntityListActivity.this.getIntent());
			            	finish();
			            }
			        })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// Declining still returns RESULT_OK, with the entity and its unchanged
			            	// stored coordinates.
			            	EntityListActivity.this.getIntent().putExtra("MENU_OBJECT", obj);
			            	EntityListActivity.this.getIntent().putExtra("LATITUDE", obj.getLatitude());
			            	EntityListActivity.this.getIntent().putExtra("LONGITUDE", obj.getLongitude());
			            	EntityListActivity.this.setResult(Activity.RESULT_OK, EntityListActivity.this.getIntent());
			            	finish();
			            	
			            }
			        })
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .show();
				}
			}
		});

		inputSearch = (EditText) findViewById(R.id.SearchFilter);
		inputSearch.addTextChangedListener(new TextWatcher() 
		{
			
			// Each change refilters against the full list; Filter matches off the UI thread and
			// publishes the rows afterwards.
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) 
			{
				((EntityAdapter)list.getAdapter()).getFilter().filter(cs);
			}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
			{
			}
			
			public void afterTextChanged(Editable arg0) 
			{
			}
		});
	}
	
	/**
	 * An upward arrow in a 24 by 24 box, its tip at the box's centre line, scaled to dp.
	 */
	private Path createDirectionPath()
	{
		// Arrow sizes in dp: the head spans sqrt(2·8²) ≈ 11.31 wide, the shaft 4 wide and 15 tall.
		float sarrowL = 8;
		float harrowL = (float) Math.sqrt(2 * sarrowL * sarrowL);
		int lineHeight = 15;
		int lineWidth = 4;
		float hpartArrowL = (harrowL - lineWidth) / 2;
		Path path = new Path();
		// At density 1 the outline runs from (14, 21) up to (14, 6), out to (17.66, 6), to the tip
		// near (12, 0.34), to (6.34, 6), in to (10, 6) and down to (10, 21), so the shaft is
		// centred on x = 12.
		path.moveTo(width / 2, height - ((height - lineHeight) / 3));
		path.rMoveTo(2, 0);
		path.rLineTo(0, -lineHeight);
		path.rLineTo(hpartArrowL, 0);
		path.rLineTo(-harrowL / 2, -harrowL / 2);
		path.rLineTo(-harrowL / 2, harrowL / 2);
		path.rLineTo(hpartArrowL, 0);
		path.rLineTo(0, lineHeight);
		// DirectionDrawable rotates around width / 2 and height / 2, so they take the same scale.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Matrix pathTransform = new Matrix();
		pathTransform.postScale(dm.density, dm.density);
		path.transform(pathTransform);
		width = width * dm.density;
		height = height * dm.density;
		return path;
	}
	
	/**
	 * Lets GQGPlugin add its entries for the entity to a ContextMenuAdapter, then shows them as a
	 * dialog list.
	 */
	protected void showMenu(Entity selectedObj) 
	{
        final ContextMenuAdapter adapter = new ContextMenuAdapter(this);
        if (location != null)
        {
        	OsmandPlugin.getEnabledPlugin(GQGPlugin.class).registerMenu(this, location.getLatitude(), location.getLongitude(), adapter, selectedObj);
        }
        else
        {
        	OsmandPlugin.getEnabledPlugin(GQGPlugin.class).registerMenu(this, 0 , 0, adapter, selectedObj);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ListAdapter listadapter = adapter.createListAdapter(this, R.layout.list_menu_item);
        builder.setAdapter(listadapter, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                int standardId = adapter.getItemId(which);
                ContextMenuAdapter.OnContextMenuClick click = adapter.getClickAdapter(which);
                if (click != null) 
                {
                    click.onContextMenuClick(standardId, which, false, dialog);
                }
                // The activity finishes after any choice, even when the item has no click handler.
                finish();
            }
        });
        
        builder.create().show();
    }
	
	class EntityAdapter extends ArrayAdapter<Entity> implements Filterable 
    {
    	private List<Entity> originalEntityList;
        private EntityFilter listFilter;

    	EntityAdapter(List<Entity> l) 
        {
    		super(EntityListActivity.this, R.layout.searchpoi_list, l);
    		// ArrayAdapter's clear and add change the list it was given, so this copy keeps every
    		// entity for later searches.
    		originalEntityList =  new ArrayList<Entity>(l);
    		// With automatic notification off, publishResults refreshes the list once after
    		// rebuilding it rather than on each add.
    		setNotifyOnChange(false);
    	}

    	public List<Entity> getOriginalEntityList() 
        {
    		return originalEntityList;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
        {
    		// A recycled row already holds the inflated layout; only a new row is inflated.
    		View row = convertView;

			if (row == null) 
            {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.searchpoi_list, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.poi_label);
			ImageView icon = (ImageView) row.findViewById(R.id.poi_icon);

            Entity amenity = getItem(position);
			Location loc = location;
			float[] mes = null;
			
			if (loc != null) 
            {
				mes = new float[2];
				LatLon l = new LatLon(amenity.getLatitude(), amenity.getLongitude());
				// mes[0] receives the distance in metres and mes[1] the initial bearing from the
				// entity to the device.
				android.location.Location.distanceBetween(l.getLatitude(), l.getLongitude(), loc.getLatitude(), loc.getLongitude(), mes);
			}
			if (loc != null) 
            {
                DirectionDrawable draw = new DirectionDrawable();
                float h = heading != null ? heading : 0;
             	// Adding 180 reverses the entity-to-device bearing so the arrow points toward the
             	// entity: a bearing of 90 with h 0 gives 270.
             	draw.setAngle(mes[1] - h + 180);

                icon.setImageDrawable(draw);
			}
			
			// Two spaces keep the colour span below non-empty when there is no location.
			String distance = "  ";
			
			if (mes != null) 
            {
				distance = " " + OsmAndFormatter.getFormattedDistance((int) mes[0], app) + "  ";
			}
			
			String poiType = amenity.getToShow();
			// The span colours the distance prefix except its last space; with no location only
			// the first of the two spaces is coloured.
			label.setText(distance + poiType, TextView.BufferType.SPANNABLE);
			((Spannable) label.getText()).setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_distance)), 0, distance.length() - 1, 0);
			
			return row;
		}

		@Override
		public Filter getFilter() 
        {
			if (listFilter == null)
            {
				listFilter = new EntityFilter();
			}

			return listFilter;
		}

		private final class EntityFilter extends Filter 
        {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
            {
				FilterResults results = new FilterResults();
				// Filtering always starts from the full copy, so deleting characters brings back
				// rows removed earlier.
				List<Entity> listToFilter = originalEntityList;

				if (constraint == null || constraint.length() == 0) 
                {
					results.values = listToFilter;
					results.count = listToFilter.size();
				} 
                else 
                {
					// Case-insensitive substring match on the shown text: "pha" matches
					// "Pharmacie".
					String searchString = constraint.toString().toLowerCase();
					List<Entity> listFiltered = new ArrayList<Entity>();
					for (Entity object : listToFilter) 
                    {
						String text = object.getToShow().toLowerCase();
						if (text.indexOf(searchString) != -1) 
                        {
							listFiltered.add(object);
						}
					}

					results.values = listFiltered;
					results.count = listFiltered.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
            {
				// Replaces the shown rows with the result; an empty search restores all entities.
				clear();
				for (Entity object : (Collection<Entity>) results.values)
                {
					add(object);
				}
				
				notifyDataSetChanged();
			}
		}
	}
	
	class DirectionDrawable extends Drawable 
    {

        /**
         * The instance initialiser sets a filled, anti-aliased paint in the warning colour for
         * each drawable.
         */
        Paint paintRouteDirection = new Paint();
        {
            paintRouteDirection.setStyle(Paint.Style.FILL_AND_STROKE);
            paintRouteDirection.setColor(getResources().getColor(R.color.color_warning));
            paintRouteDirection.setAntiAlias(true);
        }

        private float angle;

        public DirectionDrawable() 
        {
        }
        
        /**
         * 0 picks the ok colour, -1 the unknown colour, and any other value the warning colour.
         */
        public void setOpenedColor(int color)
        {
            if (color == 0)
            {
                paintRouteDirection.setColor(getResources().getColor(R.color.color_ok));
            }
            else if (color == -1)
            {
                paintRouteDirection.setColor(getResources().getColor(R.color.color_unknown));
            }
            else
            {
                paintRouteDirection.setColor(getResources().getColor(R.color.color_warning));
            }
        }
        
        public void setAngle(float angle) 
        {
            this.angle = angle;
        }

        @Override
        public void draw(Canvas canvas) 
        {
            // Rotation pivots on the centre of the scaled width by height box, 12,12 at density 1.
            canvas.rotate(angle, width / 2, height / 2);
            canvas.drawPath(directionPath, paintRouteDirection);
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter go to the paint, so they apply the next time the arrow is
            // drawn.
            paintRouteDirection.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paintRouteDirection.setColorFilter(cf);
        }
    }
}
