/*
 * Shows a two-week calendar, Sunday first, as a swipeable pager of DayPage fragments, and lets the
 * user add events through a dialog. onCreate reads the last known device location and builds
 * fourteen day pages with getFragments. It then opens the pager at today's weekday index and loads
 * every Entity and User row into static lists, which the add-event dialog uses as dropdown
 * sources. The "+" menu item opens MyAlertDialogFragment; its OK button saves an Event and calls
 * addEvent, which hands the event to each page. DayPage reads the location back through
 * getLocation to show distances.
 */
package dz.geocontact.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.calendar.database.Event;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends AppCompatActivity {

	private ViewPager pager;
	private MyAdapter adapter;
	/**
	 * Static so the static nested dialog fragment can read them as adapter data; they are filled
	 * at the end of onCreate, before the menu that opens the dialog can be used.
	 */
	private static List<Entity> entities;
	private static List<User> users;

	/**
	 * Last known fix from the first provider that has one, or null when none has a fix or the read
	 * was refused; DayPage checks for null before drawing distance and bearing.
	 */
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Tries the GPS, network, then passive last-known fix. Without either location
			// permission the reads throw a SecurityException; the location then stays null, and
			// DayPage hides distance and bearing.
			try {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location == null) {
					location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
			} catch (SecurityException e) {
				location = null;
			}
		} else {
			// Reached before Android M, or when at least one location permission is granted; same
			// GPS, network, passive order, with no catch.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		}

		setContentView(R.layout.calendar_pager);

		// Fourteen pages built before the adapter, which keeps this list and replaces entries as
		// fragments are instantiated.
		List<DayPage> fragments = getFragments();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Calendrier");
		this.adapter = new MyAdapter(getSupportFragmentManager(), fragments);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so each branch selects index day minus
		// 1 in the first week; Tuesday (3) gives index 2. On Friday or Saturday getFragments has
		// already moved to the following week, so index 5 or 6 is that week's Friday or Saturday.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SUNDAY)
			pager.setCurrentItem(0);
		else {
			if (day == Calendar.MONDAY)
				pager.setCurrentItem(1);
			else {
				if (day == Calendar.TUESDAY)
					pager.setCurrentItem(2);
				else {
					if (day == Calendar.WEDNESDAY)
						pager.setCurrentItem(3);
					else {
						if (day == Calendar.THURSDAY)
							pager.setCurrentItem(4);
						else {
							if (day == Calendar.FRIDAY)
								pager.setCurrentItem(5);
							else {
								if (day == Calendar.SATURDAY)
									pager.setCurrentItem(6);
							}
						}
					}
				}
			}
		}

		// Loaded after the pager is set up; the dialog reads both lists only when it is opened
		// from the menu.
		entities = new Select().from(Entity.class).execute();

		users = new Select().from(User.class).execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) item is handled, as a back press; any other item returns false so
		// normal menu handling continues.
		boolean back = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			back = true;
			break;

		}
		return back;

	}

	/**
	 * Builds fourteen consecutive day pages starting at midnight on a Sunday. On a Wednesday the
	 * first page is the preceding Sunday and the last is the Saturday of next week; on a Friday
	 * the first page is the Sunday two days later.
	 */
	private List<DayPage> getFragments() {
		GregorianCalendar cal = new GregorianCalendar();
		// Hour 0 plus the cleared fields gives midnight, so each page date is the start of its
		// day, which DayPage uses as the lower bound of its event query.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		// With Sunday as the first day, setting DAY_OF_WEEK to it below moves back to the Sunday
		// of the same week whatever the device locale's week start is.
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		// On Friday and Saturday, start from the following week
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			cal.add(Calendar.WEEK_OF_YEAR, 1);
		}
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		List<DayPage> toReturn = new ArrayList<DayPage>();
		for (int i = 0; i < 2 * 7; i++) {
			toReturn.add(DayPage.newInstance(cal.getTime()));
			// add carries across month and year ends, so the fourteen dates stay consecutive.
			cal.add(Calendar.DATE, 1);
		}
		return toReturn;
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Drawable addBtn = getResources().getDrawable(R.drawable.btn_plus_blanc);
		menu.add("+").setIcon(addBtn).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				DialogFragment newFragment = MyAlertDialogFragment.newInstance();
				newFragment.show(getSupportFragmentManager(), "dialog");
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * FragmentPagerAdapter keeps every page fragment in memory. After a recreation it shows the
	 * restored fragments rather than the prebuilt ones, so instantiateItem puts the page it shows
	 * back in the list, which addEvent iterates directly.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		private List<DayPage> pages;

		public MyAdapter(FragmentManager fm, List<DayPage> pages) {
			super(fm);
			this.pages = pages;
		}

		@Override
		public int getCount() {
			// Fourteen pages, as built by getFragments.
			return pages.size();
		}

		@Override
		public DayPage getItem(int position) {

			return pages.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DayPage page = (DayPage) super.instantiateItem(container, position);
			pages.set(position, page);
			return page;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// French weekday abbreviation followed by day/month/year of the page's midnight date.
			DateFormat df = new SimpleDateFormat("E dd/MM/yyyy", Locale.FRANCE);
			return df.format(pages.get(position).getDate());
		}

	}

	@SuppressLint("SimpleDateFormat")
	public static class MyAlertDialogFragment extends DialogFragment {

		private TextView beginDate, beginTime, endDate, endTime;
		private Calendar beginCal, endCal;
		private AppCompatAutoCompleteTextView entitiesSpinner, userSpinner;
		private Entity selected;
		private User user;
		private View view;
		private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		public static MyAlertDialogFragment newInstance() {
			return new MyAlertDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The calendars must exist before the TextViews below format them.
			intiCalendars();

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.event_dialog, null);

			this.entitiesSpinner = (AppCompatAutoCompleteTextView) view.findViewById(R.id.event_entity);

			ArrayAdapter<Entity> entityAadapter = new ArrayAdapter<Entity>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, entities);
			entityAadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			this.entitiesSpinner.setAdapter(entityAadapter);
			// A tap shows the whole list, so an entity can be picked without typing.
			this.entitiesSpinner.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					entitiesSpinner.showDropDown();
					
				}
			});
			this.entitiesSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selected = (Entity) parent.getItemAtPosition(position);

				}
			});

			this.userSpinner = (AppCompatAutoCompleteTextView) view.findViewById(R.id.user_spinner);
			this.userSpinner.setAdapter(new ArrayAdapter<User>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, users));
			this.userSpinner.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					userSpinner.showDropDown();
					
				}
			});
			this.userSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					user = (User) parent.getItemAtPosition(position);

				}
			});

			beginDate = (TextView) view.findViewById(R.id.event_begin_date);
			beginDate.setText(dateFormat.format(beginCal.getTime()));

			beginTime = (TextView) view.findViewById(R.id.event_begin_time);
			beginTime.setText(timeFormat.format(beginCal.getTime()));

			endDate = (TextView) view.findViewById(R.id.event_end_date);
			endDate.setText(dateFormat.format(endCal.getTime()));

			endTime = (TextView) view.findViewById(R.id.event_end_time);
			endTime.setText(timeFormat.format(endCal.getTime()));

			// Runs after all four TextViews are assigned, since the listeners use them.
			initListeners();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			return builder.setTitle(getString(R.string.new_event)).setView(view)
					.setNegativeButton(R.string.default_buttons_cancel, null)
					.setPositiveButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Builds the event from the form; entity and user are linked only if
							// picked from a dropdown. It is saved before addEvent so the pages get
							// an event that is already stored.
							Event event = new Event();
							event.setTitle(((EditText) view.findViewById(R.id.eventTitle)).getText().toString());
							event.setBegin(beginCal.getTime());
							event.setEnd(endCal.getTime());
							if (selected != null)
								event.setEntityUuid(selected.getUuid());
							if (user != null)
								event.setUserId(user.getUserId());

							event.setSynch(false);

							event.save();
							((CalendarActivity) getActivity()).addEvent(event);

						}
					}).create();
		}

		private void intiCalendars() {
			// Begin is the next whole hour and end one hour later: at 14:37, begin is 15:00 and
			// end 16:00. At 23:37 add carries into the next day, so both land on tomorrow.
			beginCal = GregorianCalendar.getInstance();
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.set(Calendar.SECOND, 0);
			beginCal.set(Calendar.MILLISECOND, 0);
			beginCal.add(Calendar.HOUR_OF_DAY, 1);

			endCal = GregorianCalendar.getInstance();
			endCal.set(Calendar.MINUTE, 0);
			endCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);
			endCal.add(Calendar.HOUR_OF_DAY, 2);
		}

		private void initListeners() {
			beginDate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// This set form changes only year, month and day, keeping the chosen
							// hour and minute.
							beginCal.set(year, monthOfYear, dayOfMonth);
							beginDate.setText(dateFormat.format(beginCal.getTime()));
							// Move the end date up when it falls before the new begin date
							int endYear = endCal.get(Calendar.YEAR);
							int endMonth = endCal.get(Calendar.MONTH);
							if (endYear < year || (endYear == year && (endMonth < monthOfYear
									|| (endMonth == monthOfYear && endCal.get(Calendar.DAY_OF_MONTH) < dayOfMonth)))) {
								// End takes begin's date but keeps its own hour and minute.
								endCal.set(year, monthOfYear, dayOfMonth);
								endDate.setText(dateFormat.format(endCal.getTime()));
							}

						}
					}, beginCal.get(Calendar.YEAR), beginCal.get(Calendar.MONTH), beginCal.get(Calendar.DAY_OF_MONTH));

					dialog.show();

				}
			});

			beginTime.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Changes only hour and minute of begin; the date and endCal are
							// untouched.
							beginCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							beginCal.set(Calendar.MINUTE, minute);
							beginTime.setText(timeFormat.format(beginCal.getTime()));
						}
					}, beginCal.get(Calendar.HOUR_OF_DAY), beginCal.get(Calendar.MINUTE), true);

					dialog.show();

				}
			});

			endDate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// End date is taken as picked; only the begin-date handler adjusts the
							// other calendar.
							endCal.set(year, monthOfYear, dayOfMonth);
							endDate.setText(dateFormat.format(endCal.getTime()));
						}
					}, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));

					dialog.show();

				}
			});

			endTime.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							endCal.set(Calendar.MINUTE, minute);
							endTime.setText(timeFormat.format(endCal.getTime()));
						}
					}, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), true);

					dialog.show();

				}
			});
		}
	}

	/**
	 * Hands the event to each of the fourteen pages; each page keeps it only if its begin falls in
	 * that page's day and the page has built its list.
	 */
	public void addEvent(Event e) {
		for (DayPage page : adapter.pages) {
			page.addEvent(e);
		}
	}
}
