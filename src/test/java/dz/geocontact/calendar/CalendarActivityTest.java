/*
 * Tests the calendar screen, whose 14 pages are days counted from firstPageDay. A page lists the
 * events beginning on its day, and tapping an event opens a popup whose second action opens the
 * linked entity. The menu item opens a dialog that saves a new event with the user and entity
 * picked by autocompletion, marked not synchronised. The second test checks that after a recreate
 * an event dated on the shown page appears on that page.
 */
package dz.geocontact.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import dz.geocontact.R;
import dz.geocontact.calendar.database.Event;
import dz.geocontact.pro.database.Entity;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	@Test
	public void todaysEventsAreShownAndANewEventIsAddedForAUserAndAnEntity() throws Exception {
		// One row is written straight into the User table; the user field's first suggestion must
		// be this user, with id 7.
		ContentValues user = new ContentValues();
		user.put("userId", 7L);
		user.put("username", "karim");
		Cache.openDatabase().insert("User", null, user);
		Entity shop = new Entity();
		shop.setUuid("shop-1");
		shop.setToShow("Superette Amine");
		shop.save();

		Event meeting = new Event();
		meeting.setTitle("Visite du matin");
		// 30 minutes past midnight of the first page's day puts this event on page 0, and nextDay,
		// 24 hours later, on page 1, so page 0 lists one row.
		meeting.setBegin(new Date(firstPageDay().getTime() + 30 * 60000));
		meeting.setSynch(true);
		meeting.setEntityUuid("shop-1");
		meeting.save();
		Event nextDay = new Event();
		nextDay.setTitle("Le lendemain");
		nextDay.setBegin(new Date(firstPageDay().getTime() + 24 * 3600000));
		nextDay.save();

		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(14, pager.getAdapter().getCount());
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Page 0's fragment has its view once the looper has idled after the page change.
		ListView day = (ListView) ((CalendarActivity.MyAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.list_widget);
		assertEquals(1, day.getAdapter().getCount());
		View row = day.getAdapter().getView(0, null, day);
		assertEquals("Visite du matin", ((TextView) row.findViewById(R.id.event_label)).getText().toString());
		assertEquals("Superette Amine", ((TextView) row.findViewById(R.id.event_entity)).getText().toString());
		day.performItemClick(row, 0, 0);
		// The item click opens a popup window whose two text views are the actions; the second
		// starts a screen with the entity's uuid.
		ViewGroup actions = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Voir sur la carte", ((TextView) actions.getChildAt(0)).getText().toString());
		assertEquals("Voir POI", ((TextView) actions.getChildAt(1)).getText().toString());
		actions.getChildAt(1).performClick();
		assertEquals("shop-1", shadowOf(activity).getNextStartedActivity().getStringExtra("ENTITY_UUID"));

		findMenuItem(activity.getWindow().getDecorView()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.eventTitle)).setText("Livraison");
		AutoCompleteTextView users = (AutoCompleteTextView) dialog.findViewById(R.id.user_spinner);
		users.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Selects the first suggestion and completes with it, which fills the field from the
		// chosen row.
		users.setListSelection(0);
		users.performCompletion();
		AutoCompleteTextView entities = (AutoCompleteTextView) dialog.findViewById(R.id.event_entity);
		entities.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		entities.setListSelection(0);
		entities.performCompletion();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// executeSingle returns the one event saved with this title.
		Event added = new Select().from(Event.class).where("title = ?", "Livraison").executeSingle();
		assertEquals(Long.valueOf(7), added.getUserId());
		assertEquals("shop-1", added.getEntityUuid());
		assertFalse(added.isSynch());
	}

	@Test
	public void eventSavedAfterARotationShowsOnTheShownPage() {
		ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup().visible();
		// recreate rebuilds the activity as a rotation would, so the new instance is read from the
		// controller afterwards.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		CalendarActivity activity = controller.get();
		int shown = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
		// The date of the page on screen: the first page's day plus shown days, chosen in the date
		// picker so the event falls on that page.
		Calendar day = new GregorianCalendar();
		day.setTime(firstPageDay());
		day.add(Calendar.DATE, shown);

		findMenuItem(activity.getWindow().getDecorView()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.eventTitle)).setText("Apres rotation");
		dialog.findViewById(R.id.event_begin_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// position, so this finds the shown page's fragment.
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + shown).getView();
		ListView list = (ListView) page.findViewById(R.id.list_widget);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The first page's day, a Sunday at midnight, as the calendar starts its pages. */
	private static Date firstPageDay() {
		Calendar cal = new GregorianCalendar();
		// Midnight today, with minutes, seconds and milliseconds cleared.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		// From Friday on the pages start at next week's Sunday, otherwise at this week's: on a
		// Wednesday the 10th they start Sunday the 7th, on a Friday the 12th they start Sunday the
		// 14th.
		if (cal.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY) {
			cal.add(Calendar.WEEK_OF_YEAR, 1);
		}
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return cal.getTime();
	}

	/**
	 * Depth-first search for the first ActionMenuItemView under view, or null if there is none.
	 */
	private static View findMenuItem(View view) {
		if (view instanceof ActionMenuItemView) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findMenuItem(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
