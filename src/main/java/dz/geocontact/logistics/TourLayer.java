/*
 * Shows a panel of today's delivery stops over the map and moves each stop from new to in progress
 * to done. initLayer loads the tour, whose entities text is a JSON object keyed by entity UUID,
 * adds today's calendar events, sorts by order and lists the stops not yet done. Tapping a stop
 * while none is in progress starts car navigation to it. onDraw then watches the location and
 * opens the delivery dialog within 20 metres. Each status change is written back through saveTour,
 * and the dialog's choices open the delivery or survey screens and clear currentProgress.
 */
package dz.geocontact.logistics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.calendar.database.Event;
import dz.geocontact.logistics.activities.DeliveryMenuActivity;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.utils.MenuItem;
import dz.geocontact.logistics.utils.ToastShow;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Questionnaire;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.norlalix.Location;
import net.norlalix.access.AccessibleToast;
import net.norlalix.data.LatLon;
import net.norlalix.plus.ApplicationMode;
import net.norlalix.plus.OsmAndLocationProvider;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandSettings;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.routing.RoutingHelper;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import org.json.JSONException;
import org.json.JSONObject;

public class TourLayer extends OsmandMapLayer  implements ContextMenuLayer.IContextMenuProvider{

	private static final String SHOP_CLOSED = "Magasin fermé";
	private static final String STOCK_FULL = "Produit disponible";
	protected static final String TAG = TourLayer.class.getName();
	/**
	 * Display size, filled in initLayer before initLeftLayout reads it to size the panel.
	 */
	private DisplayMetrics dm;
	private Paint paint;
	private LinearLayout leftLayout;
	private ListView list;
	/**
	 * The single Loaded row. If it is null the layer builds no list, and saveTour needs it set.
	 */
	private Loaded tour;
	private TourEntityAdapter adapter;
	/**
	 * Every stop, done ones included, so saveTour can write the whole tour back; the adapter keeps
	 * only the stops not yet done.
	 */
	private ArrayList<TourEntity> tourEntities;
	/**
	 * The one stop being driven to. It is set from the tour JSON or by a list tap, and cleared by
	 * a dialog choice.
	 */
	private TourEntity currentProgress;
	/**
	 * Status numbers stored in the tour JSON; they equal Event's status constants.
	 */
	public final static int STATUS_NEW = 0;
	public final static int STATUS_IN_PROGRESS = 1;
	public final static int STATUS_DONE = -1;
	private AlertDialog.Builder builder;
	private Dialog dialog;
	final Bundle extra = new Bundle();
	private MapActivity activity;
	private OsmAndLocationProvider provider;
	/**
	 * True until the first onDraw, which resumes navigation to a stop left in progress.
	 */
	private boolean fistDraw = true;
	public TourLayer(MapActivity activity) {
		this.activity = activity;
		this.provider = ((OsmandApplication) activity.getApplicationContext())
				.getLocationProvider();
	}

	@Override
	public void initLayer(final OsmandMapTileView view) {
		dm = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(dm);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// initLeftLayout must run after dm is filled, because it sizes the panel from the display.
		initLeftLayout(view, (FrameLayout) view.getParent());
		list = new ListView(view.getContext());
		
		// The entities text has the form {uuid: {order, status}, ...}, the same shape saveTour
		// writes.
		tour = new Select().from(Loaded.class).executeSingle();
		
		// today's events: from midnight to the next midnight
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long today = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long tomorrow = cal.getTimeInMillis();
		// The bounds are compared strictly, so an event beginning exactly at midnight or ending
		// exactly at the next midnight is left out.
		List<Event> events = new Select().from(Event.class).where("begin >? AND end <?", today, tomorrow).execute();
		
		if(tour != null && tour.getEntities() != null){
			tourEntities = new ArrayList<TourLayer.TourEntity>();
			 JSONObject object;
			try {
				object = new JSONObject(tour.getEntities());
			} catch (JSONException e1) {
				e1.printStackTrace();
				// Unparseable tour text returns before any adapter or list is made, so the panel
				// stays empty.
				return;
			}
			 Iterator<String> iterator  = object.keys();
			 while (iterator.hasNext()) {
				String next = iterator.next();
				// A UUID with no local Entity row is dropped from tourEntities, and so from the
				// text the next saveTour writes.
				Entity entity = new Select().from(Entity.class).where("uuid =?", next).executeSingle();
				if(entity != null){
					int order = -1;
					int status = STATUS_NEW;
					// Missing keys leave the defaults: order -1, which sorts the stop first, and
					// status NEW. If order reads and status fails, the order read is kept.
					try {
						JSONObject obj = object.getJSONObject(next);
						order = obj.getInt("order");
						status = obj.getInt("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TourEntity te = new TourEntity();
					te.order = order;
					te.entity = entity;
					te.status = status;
					tourEntities.add(te);
					// If several entries are in progress, the last one iterated becomes current.
					if(status == STATUS_IN_PROGRESS){
						currentProgress = te;
					}
				}
			}
			 // Calendar stops are numbered after the tour stops. With 3 tour stops, events get
			 // orders 4, 5, and so on. saveTour later writes them into the tour JSON too, so an
			 // event whose UUID the tour already holds, or with no local Entity row, is skipped.
			 int index = tourEntities.size()+1;
			 for (Event e : events) {
				if(e.getEntityUuid() != null && !e.getEntityUuid().equals("") && !object.has(e.getEntityUuid())){
					Entity entity =  new Select().from(Entity.class).where("uuid =?",e.getEntityUuid()).executeSingle();
					if(entity == null) continue;
					TourEntity te = new TourEntity();
					te.order = index++;
					te.entity = entity;
					te.status = STATUS_NEW;
					tourEntities.add(te);
				}
			}
			 
			// Ascending by order: orders 2, -1, 1 become -1, 1, 2. Collections.sort is stable, so
			// equal orders keep their insertion order.
			Collections.sort(tourEntities, new PriorityComparison());
			adapter = new TourEntityAdapter(activity, tourEntities);
			list.setAdapter(adapter);
			activity.accessibleContent.add(list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With no stop in progress, the tapped row becomes current. Its status is
					// saved first, then navigation starts and the list redraws with that row
					// highlighted.
					if(currentProgress == null){
						TourEntity te = ((TourEntityAdapter) list.getAdapter()).getItem(position);
						te.status = STATUS_IN_PROGRESS;
						saveTour();
						currentProgress = te;
						launchNavigation(te.entity);
						adapter.reload();
						adapter.sort();
						adapter.notifyDataSetChanged();
					}else{
						// Only a tap on the current stop reacts, and only in debuggable builds,
						// where it opens the delivery dialog without reaching the place.
						if(currentProgress.entity.getUuid().equals(((TourEntityAdapter) list.getAdapter()).getItem(position).entity.getUuid())){
							if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
							launchDeliveryMenu();
						}
					}
				}
			});
			list.setDivider(null);
			leftLayout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	
	@SuppressLint("NewApi")
	private void launchDeliveryMenu(){
		// removeItem finds the stop by entity UUID through TourEntity.equals. The status becomes
		// DONE before the dialog shows, so later onDraw calls no longer see an in-progress stop
		// and the dialog opens once.
		adapter.removeItem(currentProgress);
		currentProgress.status = STATUS_DONE;
		saveTour();
		cancelNav();
		builder = new AlertDialog.Builder(activity);
		LayoutInflater l = activity.getLayoutInflater();
		View v = l.inflate(R.layout.delivery_dialog_menu, null);		
		ListView staggeredGridView = (ListView) v.findViewById(R.id.grid_view);		
		List<MenuItem> listItem = new ArrayList<MenuItem>();
		
		
		listItem.add(new MenuItem("Action", "Action", activity.getResources().getColor(R.color._500) , R.drawable.ic_delivery_icon));
		listItem.add(new MenuItem("Magazin", activity.getResources().getString(R.string.delivery_colsed) , activity.getResources().getColor(R.color._900) , R.drawable.ic_delivery_close));
		listItem.add(new MenuItem("stock", activity.getResources().getString(R.string.delivery_plein) , activity.getResources().getColor(R.color._600) , R.drawable.ic_delivery_plain));
		ItemAdapter adapter = new ItemAdapter(listItem);
		staggeredGridView.setAdapter(adapter);
		builder.setView(v);
		// Not cancelable, so the dialog closes only through one of its three items, and each of
		// them clears currentProgress.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
	}


	/**
	 * Routes by car from the last known location if it is accurate enough for routing; otherwise
	 * it starts with no origin and shows a toast first.
	 */
	protected void launchNavigation(Entity o) {
		boolean msg = true;
		Location current = provider.getLastKnownLocation();
		if (!OsmAndLocationProvider.isPointAccurateForRouting(current)) {
			current = null;
		}
		Location lastKnownLocation = provider.getLastKnownLocation();
		if (OsmAndLocationProvider.isPointAccurateForRouting(lastKnownLocation)) {
			current = lastKnownLocation;
			msg = false;
		}
		if(msg){
			AccessibleToast.makeText(activity,R.string.route_updated_loc_found, Toast.LENGTH_LONG).show();
		}
		ApplicationMode mode = ApplicationMode.CAR;
		activity.getMyApplication().getSettings().OPTIMAL_ROUTE_MODE.setModeValue(ApplicationMode.CAR, true);
		activity.followRoute(mode, new LatLon(o.getLatitude(), o.getLongitude()), null, current, null);
	}

	
	private void cancelNav(){
		// clear waypoints
		RoutingHelper routingHelper = ((OsmandApplication)activity.getApplication()).getRoutingHelper();
		routingHelper.setFinalAndCurrentLocation(null, new ArrayList<LatLon>(), provider.getLastKnownLocation(), routingHelper.getCurrentGPXRoute());
		
		// restore the default application mode
		OsmandSettings settings = ((OsmandApplication) activity.getApplication()).getSettings();
		settings.APPLICATION_MODE.set(settings.DEFAULT_APPLICATION_MODE.get());
	}
	
	
	@Override
	public void destroyLayer() {
		
	}

	@Override
	public boolean drawInScreenPixels() {
		return true;
	}

	
	@Override
	public void onDraw(Canvas canvas, RectF latLonBounds, RectF tilesRect,
			DrawSettings nightMode) {
		if(fistDraw){
			fistDraw = false;
			if(currentProgress != null){
				launchNavigation(currentProgress.entity);
			}
		}
		Location l = provider.getLastKnownLocation();
		// Checked on every draw. Because launchDeliveryMenu marks the stop DONE, this fires once
		// per stop.
		if(currentProgress != null && currentProgress.status == STATUS_IN_PROGRESS && l != null){
			if(calculateBelongs(l.getLatitude(), l.getLongitude(),currentProgress.entity.getLatitude(), currentProgress.entity.getLongitude())){
				launchDeliveryMenu();
			}
		}
	}

	/**
	 * Haversine distance on a sphere of radius 6378.137 km, true under 20 m. Example: points
	 * 0.0001° of latitude apart give dLat ≈ 1.745e-6 rad, d ≈ 6378.137 × 1.745e-6 ≈ 0.0111 km = 11
	 * m, so true; 0.0002° gives about 22 m, so false.
	 */
	private boolean calculateBelongs(double lat1, double lon1, double lat2, double lon2) {
		double R = 6378.1372070312500000; // Radius of the earth in km
		double dLat = deg2rad(lat2 - lat1); // deg2rad below
		double dLon = deg2rad(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		return d*1000 < 20;
	}

	private double deg2rad(double deg)
	{
		return deg * Math.PI / 180.0;
	}
	@Override
	public boolean onLongPressEvent(PointF point) {
		return false;
	}


	@Override
	public String getObjectDescription(Object o) {
		return null;
	}

	@Override
	public String getObjectName(Object o) {
		return null;
	}

	@Override
	public LatLon getObjectLocation(Object o) {
		return null;
	}

	@Override
	public void collectObjectsFromPoint(PointF point, List<Object> o) {
	}

	
	
	 @SuppressLint("NewApi")
	 private void initLeftLayout(OsmandMapTileView view, FrameLayout parent){
		 Context ctx = view.getContext();

		
		 leftLayout = new LinearLayout(ctx);
		 
		 leftLayout.setBackgroundColor(Color.TRANSPARENT);
		 // The panel is a third of the screen wide and 85 px shorter than the screen.
		 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dm.widthPixels/3 ,dm.heightPixels-85,Gravity.RIGHT | Gravity.BOTTOM);
		 // On a 1080 by 1920 display the panel is 360 by 1835 pixels, anchored at the bottom right
		 // over the map.
		 parent.addView(leftLayout ,params);
	 }
	 
	 /**
	  * Rebuilds the whole JSON from tourEntities, including calendar-added and done stops, and
	  * replaces the stored text. An entry whose put fails is left out. Needs tour, which initLayer
	  * set before any caller can run.
	  */
	 private void saveTour(){
		 JSONObject entities = new JSONObject();
		 for (TourEntity te : tourEntities) {
			 JSONObject entity = new JSONObject();
			 try {
				entity.put("order", te.order);
				entity.put("status", te.status);
				entities.put(te.entity.getUuid(), entity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		 tour.setEntities(entities.toString());
		 tour.save();
	 }

	 /**
	  * Rows of the delivery dialog. Position 0 opens the delivery screen; positions 1 and 2 open a
	  * new survey with the questionnaire whose name equals SHOP_CLOSED or STOCK_FULL.
	  */
	 class ItemAdapter extends ArrayAdapter<MenuItem> {
			
			List<MenuItem> items;
			
			ItemAdapter(List<MenuItem> list) {
				super(activity, R.layout.commercial_menu_item, list);
				items = new ArrayList<MenuItem>(list);
		
				setNotifyOnChange(false);
			}
			
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View row = convertView;
				
				// A recycled row is reused when given, and its colors, text and listener are set
				// again on every bind, so they follow the current position.
				if (row == null) {
					LayoutInflater inflater = activity.getLayoutInflater();
					row = inflater.inflate(R.layout.commercial_menu_item, parent, false);
				}
				
				MenuItem item = getItem(position);
				LinearLayout button = (LinearLayout) row.findViewById(R.id.crm_item_name);
				TextView text = (TextView) row.findViewById(R.id.textID);
				ImageView img = (ImageView) row.findViewById(R.id.imgID);
				button.setBackgroundColor(item.color);
				text.setText(item.name);
				img.setBackgroundResource(item.icon);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The client is the first whose entities text contains the stop's UUID.
						// The intent carries the Entity and its id. extra is a field and keeps
						// keys from earlier stops.
						if(position == 0){
							Client c = new Select()
							.from(Client.class)
							.where("entities LIKE ?", "%" + currentProgress.entity.getUuid() + "%")
						    .executeSingle(); 
							extra.putSerializable("CLIENT",c);
							extra.putSerializable("ENTITY",currentProgress.entity);
							extra.putSerializable("ID_ENTITY", currentProgress.entity.getEntityId());
							Intent i = new Intent(activity, DeliveryMenuActivity.class);
							i.putExtras(extra);
							activity.startActivity(i);
							// Clearing currentProgress lets the next list tap start another stop.
							currentProgress = null;
							dialog.dismiss();
						}
						 
						if(position == 1){
							Intent i = new Intent(activity, SurveyActivity.class);
							Questionnaire questionnaire = new Select()
							.from(Questionnaire.class).where("name = ?", SHOP_CLOSED).executeSingle();
							// With no questionnaire of that name a toast is shown, but the stop
							// still ends and the dialog still closes.
							if(questionnaire != null){
							Bundle bundle = new Bundle();
							bundle.putSerializable("QUESTIONNAIRE", questionnaire);
							bundle.putSerializable("ENTITY", currentProgress.entity);
							bundle.putDouble("LATITUDE", currentProgress.entity.getLatitude());
							bundle.putDouble("LONGITUDE", currentProgress.entity.getLongitude());
							bundle.putInt("MODE", SurveyActivity.MODE_NEW);
							i.putExtras(bundle);
							activity.startActivity(i);
							}else {
								ToastShow.toastBottom(activity, "Questionnaire "+SHOP_CLOSED +" non disponible");
							
							}
							currentProgress = null;
							dialog.dismiss();
						}
						if(position == 2){
							Intent i = new Intent(activity, SurveyActivity.class);
							Questionnaire questionnaire = new Select()
							.from(Questionnaire.class).where("name = ?", STOCK_FULL).executeSingle();
							if(questionnaire != null){
							Bundle bundle = new Bundle();
							bundle.putSerializable("QUESTIONNAIRE", questionnaire);
							bundle.putSerializable("ENTITY", currentProgress.entity);
							bundle.putDouble("LATITUDE", currentProgress.entity.getLatitude());
							bundle.putDouble("LONGITUDE", currentProgress.entity.getLongitude());
							bundle.putInt("MODE", SurveyActivity.MODE_NEW);
							i.putExtras(bundle);
							activity.startActivity(i);
							}else {
								ToastShow.toastBottom(activity, "Questionnaire "+STOCK_FULL +" non disponible");
							
							}
							currentProgress = null;
							dialog.dismiss();
						}
						
					}
				});
				
				return row;
			}
		};
	 
		/**
		 * Copies only the stops that aren't done when it is built. After that its list changes
		 * only through removeItem, addItem and sort, not through tourEntities.
		 */
		private class TourEntityAdapter extends BaseAdapter {
			Context mContext;
		    ArrayList<TourEntity> data;
		    DateFormat df = new SimpleDateFormat("hh:mm", Locale.FRANCE);
		    Comparator<TourEntity> comparator = new PriorityComparison();
		    public TourEntityAdapter(Context context, List<TourEntity> entities) {
		        mContext = context;
		        data = new ArrayList<TourEntity>();
		        for (TourEntity te : entities) {
		        	if(te.status != STATUS_DONE){
		        		data.add(te);
		        	}
				}
		    }
		    
		    public void reload(){
		    }
		    
		    public void removeItem(TourEntity te){
		    	data.remove(te);
		    	notifyDataSetChanged();
		    }
		    public void sort(){
		    	java.util.Collections.sort(data, comparator);
		    }
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {

		    	// Each call inflates a new row; convertView is not reused.
		    	View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.tour_widget, parent, false);
		    	CardView cv = (CardView) row.findViewById(R.id.card_view);
		        TourEntity te = getItem(position);
		        if(te.status == STATUS_DONE){
		        	row.setVisibility(View.GONE);
		        }
		        // The in-progress stop gets a green card, and the other stops keep the layout's
		        // color.
		        if(te.status == STATUS_IN_PROGRESS){
		        	cv.setCardBackgroundColor(mContext.getResources().getColor(R.color.crm_green));
		        }
		        
		        TextView textViewItem = (TextView) row.findViewById (R.id.event_entity);
		        Entity e = te.entity;
		        if (e != null) {
		        	textViewItem.setText(e.getToShow());
		        	
		        	textViewItem = (TextView) row.findViewById (R.id.event_label);
		        	// Every row shows the tour's name as its label.
		        	textViewItem.setText(tour.getName());
		        }
		        else
		        	row = null;
	
		        return row;
		    }
	
		    @Override
		    public long getItemId(int position) {
		        return position;
		    }
	
		    @Override
		    public TourEntity getItem(int position) {
		        return data.get(position);
		    }
	
		    @Override
		    public int getCount() {
		        return data.size();
		    }
		    
		    public void addItem(TourEntity e) {
		        data.add(e);
		        notifyDataSetChanged();
		    }
		}
		/**
		 * Orders stops ascending by order; equal orders compare as 0.
		 */
		class PriorityComparison implements Comparator<TourEntity> {
	        @Override
	        public int compare(final TourEntity item1, final TourEntity item2) {
	            return (item1.order < item2.order) ? -1: (item1.order == item2.order ) ? 0 : 1;
	        }
	    }

		/**
		 * One stop, holding its place in the tour, its status and the Entity it points to.
		 */
		private class TourEntity {
			int order;
			int status = STATUS_NEW;
			Entity entity;
			/**
			 * Two stops are equal when their entities share a UUID. removeItem relies on this when
			 * it calls data.remove.
			 */
			@Override
			public boolean equals(Object o) {
				return o instanceof TourEntity && ((TourEntity)o).entity.getUuid().equals(entity.getUuid());
			}
		}
}
