/*
 * Shows the events of one day, from the given midnight, in a list. The date is kept in the
 * arguments bundle so a fragment restored by the framework gets it back. onCreateView queries
 * Event rows whose begin falls in that day and fills EventAdapter, and addEvent appends events
 * created while the page exists. Each row looks up its linked Entity to show its name and, when
 * the activity has a location, a distance and a bearing arrow. Tapping a row that has an entity
 * opens a quick-action popup with directions and a link to the entity screen.
 */
package dz.geocontact.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.calendar.database.Event;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.pro.database.Entity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivityActions;

@SuppressLint("NewApi")
public class DayPage extends Fragment {

	public static final String DATE = "DATE";
	private Date date;
	private EventAdapter adapter;
	private ListView listView;

	/**
	 * Sets the field directly and also in the arguments; only the arguments survive recreation,
	 * and onCreate reads them back.
	 */
	static DayPage newInstance(Date date) {
		DayPage f = new DayPage();
		f.setDate(date);
		// Supply the date as an argument.
		Bundle args = new Bundle();
		args.putSerializable(DATE, date);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the field is empty but the arguments are restored, so the date is taken
		// from them here.
		setDate((Date) getArguments().getSerializable(DATE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.calendar_list, container, false);
		this.date = (Date) getArguments().getSerializable(DATE);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The next midnight is the exclusive upper bound; adding a calendar day keeps it at
		// midnight even on a 23- or 25-hour day.
		cal.add(Calendar.DATE, 1);

		List<Event> events = new Select().from(Event.class)
				.where("begin >= ? AND begin < ?", date.getTime(), cal.getTimeInMillis()).execute();

		listView = (ListView) v.findViewById(R.id.list_widget);
		adapter = new EventAdapter(getActivity(), events);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Rows without a linked entity ignore taps.
				final String uuid = adapter.getItem(position).getEntityUuid();
				if (uuid != null) {

					OsmandApplication app = (OsmandApplication) getActivity().getApplicationContext();
					final Entity amenity = new Select().from(Entity.class).where("uuid = ?", uuid).executeSingle();

					final QuickAction qa = new QuickAction(view);
					String poiSimpleFormat = amenity.getToShow();
					String name = getString(R.string.poi) + " : " + poiSimpleFormat;
					// Zoom for the directions actions is the last map zoom, but at least 16.
					int z = Math.max(16, app.getSettings().getLastKnownMapZoom());
					MapActivityActions.createDirectionsActions(qa, amenity.getLocation(), amenity, name, z,
							getActivity(), true, null);

					ActionItem poiDescription = new ActionItem();
					poiDescription.setIcon(getResources().getDrawable(R.drawable.list_activities_show_poi_description));
					poiDescription.setTitle("Voir POI");

					poiDescription.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent i = new Intent(getActivity(), EntityActivity.class);
							Bundle bundle = new Bundle();

							bundle.putSerializable("ENTITY_UUID", amenity.getUuid());
							bundle.putInt("MODE", 0);
							i.putExtras(bundle);
							getActivity().startActivity(i);

						}
					});
					qa.addActionItem(poiDescription);

					// An extra details item, with no click handler, is added only when
					// accessibility is enabled.
					if (app.getInternalAPI().accessibilityEnabled()) {
						ActionItem showDetails = new ActionItem();
						showDetails.setTitle(getString(R.string.show_details));
						qa.addActionItem(showDetails);
					}
					qa.show();
				}
			}
		});
		return v;
	}

	public void addEvent(Event e) {
		// Uses a fixed window of 3600 * 24 * 1000 = 86,400,000 ms from the page's midnight.
		// adapter is null until onCreateView has run; a page in that state loads the saved event
		// from the database when its view is built.
		if (e.getBegin().getTime() >= date.getTime() && e.getBegin().getTime() < date.getTime() + 3600 * 24 * 1000
				&& adapter != null) {
			adapter.addItem(e);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Orders events by begin time, earliest first.
	 */
	class PriorityComparison implements Comparator<Event> {
		public int compare(Event item1, Event item2) {
			return item1.getBegin().compareTo(item2.getBegin());
		}
	}

	private class EventAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<Event> data;

		public EventAdapter(Context context, List<Event> data) {

			super();

			this.mContext = context;
			// Copies the list so addItem never changes the caller's list.
			this.data = new ArrayList<Event>(data);
		}

		DateFormat df = new SimpleDateFormat("HH:mm", Locale.FRANCE);

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and only the fields set below are refreshed.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				convertView = inflater.inflate(R.layout.event_widget, parent, false);
			}
			Event event = getItem(position);

			TextView textViewItem = (TextView) convertView.findViewById(R.id.event_entity);

			if (event.getEntityUuid() == null)
				textViewItem.setVisibility(View.GONE);
			else {
				// The linked entity is looked up on every bind, giving the name and coordinates
				// used below.
				Entity e = new Select().from(Entity.class).where("uuid =?", event.getEntityUuid()).executeSingle();
				textViewItem.setText(e.getToShow());
				Location currentLocation = ((CalendarActivity) getActivity()).getLocation();
				if (currentLocation != null) {
					convertView.findViewById(R.id.position_layout).setVisibility(View.VISIBLE);
					double lat = e.getLatitude();

					double lon = e.getLongitude();
					// distanceBetween writes the distance in metres to index 0 and the initial
					// bearing in degrees to index 1.
					float mResults[] = new float[2];
					Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lon,
							mResults);
					float distance = mResults[0];
					float bearing = mResults[1];
					// Up to 999 m uses the metre formatter; 1500 m goes to the kilometre
					// formatter.
					if(distance <= 999){
						((TextView) convertView.findViewById(R.id.distance))
								.setText(FormatageSI.getFormatDistanceEnMetre(distance));
					}else{
						((TextView) convertView.findViewById(R.id.distance))
								.setText(FormatageSI.getFormatDistanceEnKiloMetre(distance));
					}
					// The arrow turns by the initial bearing, in degrees clockwise from north.
					convertView.findViewById(R.id.arrow).setRotation(bearing);
				}
			}
			

			// get text view
			TextView textViewItem1 = (TextView) convertView.findViewById(R.id.event_label);

			// set text
			textViewItem1.setText(event.getTitle());

			textViewItem = (TextView) convertView.findViewById(R.id.hours);

			// A null end shows the all-day label; otherwise the row reads "De HH:mm à HH:mm".
			if (event.getEnd() == null)
				textViewItem.setText("Toute la journ\u00e9e");
			else {
				StringBuilder builder = new StringBuilder();
				builder.append("De ").append(df.format(event.getBegin())).append(" \u00e0 ")
						.append(df.format(event.getEnd()));
				textViewItem.setText(builder.toString());
			}

			// return view
			return convertView;
		}

		@Override
		public int getCount() {
			// return the number of events
			return data.size();
		}

		@Override
		public long getItemId(int position) {
			// the position is used as the row id
			return position;
		}

		@Override
		public Event getItem(int position) {
			return data.get(position);
		}

		public void addItem(Event e) {
			data.add(e);
			notifyDataSetChanged();
		}

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Counts the events whose begin falls within today. The calendar steps back a day, is set to
	 * midnight, then steps forward a day, giving today's midnight; calT is the next midnight. It
	 * is static, so callers need no fragment.
	 */
	public static int getNumberOfTodayEvent() {
		Calendar cal = GregorianCalendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.add(Calendar.DATE, 1);
		Calendar calT = new GregorianCalendar();
		calT.setTime(cal.getTime());
		calT.add(Calendar.DATE, 1);
		List<Event> events = new Select().from(Event.class)
				.where("begin >= ? AND begin < ?", cal.getTime().getTime(), calT.getTime().getTime()).execute();
		return events.size();
	}
	
	
}
