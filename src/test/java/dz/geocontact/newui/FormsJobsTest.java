/*
 * Exercises the field agent's screens end to end under Robolectric: the address book reached from
 * the home tiles, entity creation, viewing, editing and relocation, type search, and surveys with
 * drafts, child forms, signatures, photos, every widget type, toggled fields and ordered pages.
 * Before each test a local server is started, the agent signs in, and the type, entity and
 * questionnaire adapters download their data, so entities e-0001 and e-0002, type 1 and
 * questionnaire 1 exist. Tests add questionnaires of their own through questionnaire(). Menus are
 * driven through menu(), item() and click(), and dialogs through answer(). Outcomes are checked
 * with SQL counts and with the sync requests recorded per authority.
 */
package dz.geocontact.newui;

import static dz.geocontact.sync.SyncAdaptersTest.count;
import static dz.geocontact.sync.SyncAdaptersTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.MotionEvent;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.etsy.android.grid.StaggeredGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.newui.activity.EntityListActivity;
import dz.geocontact.newui.activity.SignatureActivity;
import dz.geocontact.newui.activity.SurveyListeActivity;
import dz.geocontact.pro.database.EntityType;
import net.norlalix.plus.activities.search.SearchEntityActivity;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.newui.survey.NewFormPage;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.newui.widget.AbstractWidget;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.plugin.GQGPlugin;
import dz.geocontact.pro.database.Questionnaire;
import dz.geocontact.pro.database.Survey;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.sync.entity.EntitySyncAdapter;
import dz.geocontact.sync.quest.QuestSyncAdapter;
import dz.geocontact.sync.type.TypeSyncAdapter;
import server.Server;

/** The field agent's address book, entity and form screens, run from their entries as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class FormsJobsTest {

	private Server server;
	private Account account;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		account = TestServer.signIn(server, "agent", "agent-pass");
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Every test relies on this downloaded data; setUp fails before any test runs if a sync
		// throws.
		sync(new TypeSyncAdapter(context, true), account, SyncPlugin.TYPE_AUTHORITY, new Bundle());
		sync(new EntitySyncAdapter(context, true), account, SyncPlugin.ENTITY_AUTHORITY, new Bundle());
		sync(new QuestSyncAdapter(context, true), account, SyncPlugin.QUEST_AUTHORITY, new Bundle());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The options menu as the action bar builds it from the activity. */
	private static Menu menu(Activity activity) {
		// Idles first so work posted during setup is done, then builds a fresh MenuBuilder and
		// runs create and prepare, so item visibility reflects the screen's current state. A test
		// that watches visibility change later keeps one menu instead of calling this again.
		shadowOf(Looper.getMainLooper()).idle();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static MenuItem item(Menu menu, String title) {
		// Titles are matched exactly; a missing title fails the test with an AssertionError naming
		// it, instead of returning null.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static void click(Activity activity, String title) {
		// Builds the menu afresh, performs the item, then idles so that work posted by the action
		// has run before the test asserts.
		Menu menu = menu(activity);
		((MenuBuilder) menu).performItemAction(item(menu, title), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int requests(String authority) {
		// Reads the sync requests ShadowContentResolver recorded for this account and authority;
		// when no status exists, no sync was ever requested, so 0 is returned.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
		return status == null ? 0 : status.syncRequests;
	}

	private static EditText edit(View form, int index) {
		// The index is the widget's position in the form's list_widget container, counting every
		// child whatever its type, including hidden ones.
		return ((LinearLayout) form.findViewById(R.id.list_widget)).getChildAt(index).findViewById(R.id.field_edit);
	}

	@Test
	public void addressBookListsSearchesAndSelects() throws Exception {
		MenuNewActivity home = Robolectric.setupActivity(MenuNewActivity.class);
		StaggeredGridView tiles = home.findViewById(R.id.grid_view);
		// The tile at adapter position 3 opens the address book; the click is handled by its name
		// view, not by the tile itself.
		tiles.getAdapter().getView(3, null, tiles).findViewById(R.id.crm_item_name).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(EntityListActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<EntityListActivity> screen = Robolectric.buildActivity(EntityListActivity.class, started).setup();
		EntityListActivity list = screen.get();
		RecyclerView cards = list.findViewById(R.id.recycler_view);
		// Measuring and laying out makes the RecyclerView create child views that getChildAt can
		// return.
		cards.measure(0, 0);
		cards.layout(0, 0, 480, 800);
		assertEquals(2, cards.getAdapter().getItemCount());

		Menu menu = menu(list);
		// The search view is the action view of the item titled search_hint; setQuery without
		// submitting filters at once, from 2 cards down to 1.
		SearchView search = (SearchView) MenuItemCompat.getActionView(item(menu, list.getString(R.string.search_hint)));
		search.setQuery("nour", false);
		assertEquals(1, cards.getAdapter().getItemCount());
		cards.layout(0, 0, 480, 800);
		View card = cards.getChildAt(0);
		assertEquals("Alimentation Nour", ((android.widget.TextView) card.findViewById(R.id.title)).getText().toString());

		// The appointment item stays hidden until a card is selected by tapping its thumbnail.
		MenuItem appointment = item(menu, list.getString(R.string.new_event));
		assertFalse(appointment.isVisible());
		card.findViewById(R.id.img_thumbnail).performClick();
		assertTrue(appointment.isVisible());
		((MenuBuilder) menu).performItemAction(appointment, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((LinearLayout) ((android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0)).getChildAt(0)).setText("Visite");
		// Confirming saves one unsent Event for e-0002 lasting 3600000 ms (one hour), and clears
		// the selection, so the item hides again.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM Event WHERE title = 'Visite' AND entityUUID = 'e-0002' AND synch = 0 AND end - begin = 3600000"));
		assertFalse(appointment.isVisible());
		// While a card is selected, tapping a card only clears the selection; the next tap opens
		// the entity screen with the card's uuid.
		card.findViewById(R.id.img_thumbnail).performClick();
		card.performClick();
		assertFalse(appointment.isVisible());
		card.performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(EntityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("e-0002", open.getStringExtra("ENTITY_UUID"));

		// A position known on coming back shows each card's distance and direction.
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.76);
		fix.setLongitude(3.05);
		shadowOf((LocationManager) list.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fix is simulated before pause and resume, so the resumed screen finds a position;
		// the layout that follows rebinds the cards with it.
		screen.pause().resume();
		cards.measure(0, 0);
		cards.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.textView2).getVisibility());
		assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.actions_button).getVisibility());
	}

	@Test
	public void entityCreatedAtAPointIsLeftForTheSync() throws Exception {
		// MODE 1 with TYPE and coordinates opens an empty creation form for type 1 at that point.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityActivity.class);
		intent.putExtra("TYPE", 1L);
		intent.putExtra("LATITUDE", 36.7);
		intent.putExtra("LONGITUDE", 3.1);
		intent.putExtra("MODE", 1);
		EntityActivity activity = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
		View form = activity.findViewById(android.R.id.content);
		// Ok with every field empty neither finishes nor saves: the count stays at the two
		// downloaded entities.
		click(activity, "Ok");
		assertFalse(activity.isFinishing());
		assertEquals(2, count("SELECT COUNT(*) FROM Entity"));

		// Positions 0 and 1 are saved under field ids 11 and 12 in the entity's JSON.
		edit(form, 0).setText("Kiosque Salam");
		edit(form, 1).setText("12");
		click(activity, "Ok");
		assertTrue(activity.isFinishing());
		// The new entity has no server entityId yet; it keeps the intent's latitude, is stored
		// unsent, and triggers exactly one entity sync request.
		Entity saved = new Select().from(Entity.class).where("typeId = 1 AND entityId IS NULL").executeSingle();
		assertEquals(36.7, saved.getLatitude(), 1e-9);
		assertEquals("{\"11\":\"Kiosque Salam\",\"12\":\"12\"}", saved.getJson());
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE synch = 0"));
		assertEquals(1, requests(SyncPlugin.ENTITY_AUTHORITY));
	}

	private SurveyActivity newSurvey(long questId) {
		// Opens a new survey (MODE 1) for the downloaded questionnaire with this questId, about
		// entity e-0001, both passed as intent extras.
		Questionnaire q = new Select().from(Questionnaire.class).where("questId = ?", questId).executeSingle();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class);
		intent.putExtra("MODE", 1);
		intent.putExtra("QUESTIONNAIRE", q);
		intent.putExtra("ENTITY", new Select().from(Entity.class).where("uuid = 'e-0001'").executeSingle());
		return Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
	}

	@Test
	public void surveyFilledAndValidatedIsQueued() throws Exception {
		SurveyActivity activity = newSurvey(1);
		CheckBox box = activity.findViewById(R.id.checkbox);
		// Questionnaire 1 has a checkbox field, saved as "21": true once checked.
		box.performClick();
		click(activity, "Ok");
		// Ok asks for confirmation; the positive button validates, setting valid 1 and a
		// validationDate and requesting one survey sync.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE valid = 1 AND synch = 0 AND questId = 1 AND entityUUID = 'e-0001' AND json = '{\"21\":true}' AND validationDate IS NOT NULL"));
		assertEquals(1, requests(SyncPlugin.SURVEY_AUTHORITY));
	}

	/** A questionnaire as its sync stores it: one page with a required text field and a number. */
	private static Questionnaire questionnaire(long questId, String name, String children) {
		Questionnaire q = new Questionnaire();
		q.setQuestId(questId);
		q.setName(name);
		q.setChildren(children);
		// The required TEXT field 31 has ordre 1, so it comes first on the page and edit(page, 0)
		// reaches it; NUMBER field 32 is position 1.
		q.setJson("[{\"ordre\":1,\"name\":\"Prix\",\"fields\":[{\"id\":32,\"type\":\"NUMBER\",\"ordre\":2,\"name\":\"Lait\"},"
				+ "{\"id\":31,\"type\":\"TEXT\",\"ordre\":1,\"name\":\"Yaourt\",\"required\":true}]}]");
		q.save();
		return q;
	}

	private static void answer(int button) {
		// Idles before pressing so the dialog has been shown, and after so the button handler's
		// posted work has finished.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requiredFieldLeftEmptyIsRefused() throws Exception {
		questionnaire(2, "Releve des prix", "{}");
		SurveyActivity activity = newSurvey(2);
		View page = activity.findViewById(R.id.pager);
		// Ok with required field 31 empty shows no dialog, sets the field_req error on that field,
		// and saves no survey with current 0.
		click(activity, "Ok");
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.field_req), String.valueOf(edit(page, 0).getError()));
		assertEquals(0, count("SELECT COUNT(*) FROM Survey WHERE current = 0"));
	}

	@Test
	public void draftKeptThenEditedAndValidated() throws Exception {
		Questionnaire q = questionnaire(2, "Releve des prix", "{}");
		Entity entity = new Select().from(Entity.class).where("uuid = 'e-0001'").executeSingle();
		MenuNewActivity home = Robolectric.setupActivity(MenuNewActivity.class);
		// newSurveyForEntity starts the survey from the home activity, so the started intent is
		// taken from home's shadow.
		GQGPlugin.newSurveyForEntity(home, entity, q, 36.75, 3.05);
		SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		edit(activity.findViewById(R.id.pager), 0).setText("40");
		click(activity, "Ok");
		// Answering the validation dialog with the negative button keeps a draft: valid 0, no
		// validationDate, only field 31 saved.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE valid = 0 AND validationDate IS NULL AND json = '{\"31\":\"40\"}'"));

		// A second call for the same entity and questionnaire shows a dialog instead of starting
		// at once; the neutral button reopens the draft in MODE 2.
		GQGPlugin.newSurveyForEntity(home, entity, q, 36.75, 3.05);
		answer(AlertDialog.BUTTON_NEUTRAL);
		Intent draft = shadowOf(home).getNextStartedActivity();
		assertEquals(2, draft.getIntExtra("MODE", -1));
		activity = Robolectric.buildActivity(SurveyActivity.class, draft).setup().get();
		View page = activity.findViewById(R.id.pager);
		// The draft restores "40"; after field 32 is filled and the survey validated, the same row
		// is updated, so the count stays at 1.
		assertEquals("40", edit(page, 0).getText().toString());
		edit(page, 1).setText("50");
		click(activity, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM Survey"));
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE valid = 1 AND json = '{\"31\":\"40\",\"32\":\"50\"}'"));
	}

	@Test
	public void childQuestionnaireOpensFromItsParent() throws Exception {
		// The children JSON maps child questId 3 to the title "Concurrence", which appears as a
		// menu item that starts the child survey for result with SurveyActivity.CODE.
		questionnaire(2, "Releve des prix", "{\"3\":\"Concurrence\"}");
		questionnaire(3, "Concurrence", "{}");
		SurveyActivity parent = newSurvey(2);
		click(parent, "Concurrence");
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(SurveyActivity.CODE, started.requestCode);
		SurveyActivity child = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();
		edit(child.findViewById(R.id.pager), 0).setText("35");
		click(child, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(child.isFinishing());
		// Validating the child requests no sync; its result is handed back to the parent by hand
		// through receiveResult.
		assertEquals(0, requests(SyncPlugin.SURVEY_AUTHORITY));
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());

		edit(parent.findViewById(R.id.pager), 0).setText("40");
		click(parent, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		Survey saved = new Select().from(Survey.class).where("questId = 2").executeSingle();
		// The child row is saved with the parent survey's uuid as parentUuid, and only the
		// parent's validation requests one sync.
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE questId = 3 AND parentUuid = '" + saved.getUuid() + "'"));
		assertEquals(1, requests(SyncPlugin.SURVEY_AUTHORITY));
	}

	@Test
	public void relocationMovesTheChosenEntityToThePoint() throws Exception {
		// The legacy list screen, with ACTION 2 and the target point, lets the agent pick an
		// entity to move there.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), dz.geocontact.activities.EntityListActivity.class);
		intent.putExtra("ACTION", 2);
		intent.putExtra("LATITUDE", 36.71);
		intent.putExtra("LONGITUDE", 3.11);
		android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.7);
		here.setLongitude(3.0);
		// A last known location is set before the screen starts, so each row can point a direction
		// arrow from it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		dz.geocontact.activities.EntityListActivity activity = Robolectric.buildActivity(dz.geocontact.activities.EntityListActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// each row's direction arrow draws a path
		Canvas arrow = new Canvas();
		((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.poi_icon)).getDrawable().draw(arrow);
		assertFalse(shadowOf(arrow).getDrawnPath(0).isEmpty());
		((EditText) activity.findViewById(R.id.SearchFilter)).setText("Nour");
		// Idles so the filter posted by the text change applies, leaving one row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Choosing the row and confirming moves e-0002 to the intent's point, marks it unsent and
		// returns RESULT_OK with the latitude; the other entity is left untouched.
		shadowOf(list).performItemClick(0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(36.71, shadowOf(activity).getResultIntent().getDoubleExtra("LATITUDE", 0), 1e-9);
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE uuid = 'e-0002' AND latitude = 36.71 AND longitude = 3.11 AND synch = 0"));
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE synch = 0"));
	}

	@Test
	public void searchByTypeSortsByDistanceAndShowsThePoi() throws Exception {
		// An entity of type 9 must not appear in a search for type 1, so the list ends with only
		// the two type-1 entities.
		Entity other = new Entity();
		other.setUuid("e-other");
		other.setTypeId(9L);
		other.setToShow("Autre");
		other.setJson("{}");
		other.save();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchEntityActivity.class);
		intent.putExtra(SearchEntityActivity.ENTITY_TYPE, (java.io.Serializable) new Select().from(EntityType.class).where("typeId = 1").executeSingle());
		// The search point sets the order of the rows, which are expected nearest first.
		intent.putExtra(SearchEntityActivity.SEARCH_LAT, 36.761);
		intent.putExtra(SearchEntityActivity.SEARCH_LON, 3.05);
		SearchEntityActivity activity = Robolectric.buildActivity(SearchEntityActivity.class, intent).setup().get();
		// The search button fills the list; the test waits for the two rows before laying them
		// out.
		activity.findViewById(R.id.SearchPOILevelButton).performClick();
		ListView list = activity.getListView();
		TestServer.until(() -> list.getAdapter().getCount() == 2);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertTrue(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.poi_label)).getText().toString().contains("Alimentation Nour"));
		assertTrue(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.poi_label)).getText().toString().contains("Superette El Amel"));

		// Clicking a row opens a popup of actions; the one titled poi_context_menu_showdescription
		// opens the entity screen for that row's uuid.
		shadowOf(list).performItemClick(0);
		LinearLayout actions = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (((android.widget.TextView) actions.getChildAt(i)).getText().toString().equals(activity.getString(R.string.poi_context_menu_showdescription))) {
				actions.getChildAt(i).performClick();
			}
		}
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("e-0002", open.getStringExtra("ENTITY_UUID"));
	}

	@Test
	public void entityViewedThenEdited() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityActivity.class);
		intent.putExtra("ENTITY_UUID", "e-0001");
		EntityActivity activity = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
		View form = activity.findViewById(android.R.id.content);
		View name = ((LinearLayout) form.findViewById(R.id.list_widget)).getChildAt(0);
		assertEquals("Superette El Amel", ((android.widget.TextView) name.findViewById(R.id.field_show)).getText().toString());
		// View mode shows the value as read-only field_show text and hides the edit fields.
		assertEquals(View.GONE, edit(form, 0).getVisibility());

		// "Modifier" switches to edit mode; Ok then saves and returns to view mode without
		// finishing, leaving updated JSON, synch 0 and one sync request.
		click(activity, "Modifier");
		assertEquals(View.VISIBLE, edit(form, 0).getVisibility());
		edit(form, 1).setText("95");
		click(activity, "Ok");
		assertFalse(activity.isFinishing());
		assertEquals(View.GONE, edit(form, 0).getVisibility());
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE uuid = 'e-0001' AND synch = 0 AND json = '{\"11\":\"Superette El Amel\",\"12\":\"95\"}'"));
		assertEquals(1, requests(SyncPlugin.ENTITY_AUTHORITY));
	}

	@Test
	public void signatureCapturedIntoTheSurvey() throws Exception {
		Questionnaire q = questionnaire(4, "Livraison", "{}");
		// The questionnaire's JSON is replaced by a single required SIGNATURE field 41.
		q.setJson("[{\"ordre\":1,\"name\":\"Client\",\"fields\":[{\"id\":41,\"type\":\"SIGNATURE\",\"ordre\":1,\"name\":\"Signature\",\"required\":true}]}]");
		q.save();
		SurveyActivity survey = newSurvey(4);
		// The field's add button starts SignatureActivity for result, with the target file path in
		// the pathToFile extra.
		survey.findViewById(R.id.add_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
		SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
		// Ok on a blank pad does not finish.
		click(pad, "Ok");
		assertFalse(pad.isFinishing());
		View canvas = pad.findViewById(android.R.id.content);
		// Both the content view and the drawing view are laid out, so the touch coordinates fall
		// inside the drawing.
		canvas.layout(0, 0, 400, 300);
		View drawing = ((android.view.ViewGroup) canvas).getChildAt(0);
		drawing.layout(0, 0, 400, 300);
		long t = android.os.SystemClock.uptimeMillis();
		// Down at (50,50), a move to (200,120) and up there draw one stroke, enough for Ok to
		// accept.
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 120, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 120, 0));
		click(pad, "Ok");
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		// The pad writes the signature to the path it was given in pathToFile.
		java.io.File file = new java.io.File(started.intent.getStringExtra("pathToFile"));
		assertTrue(file.length() > 0);

		// With the result handed back, the survey saves the file name in a list under field 41 and
		// adds an unsent FileModel row for it.
		shadowOf(survey).receiveResult(started.intent, Activity.RESULT_OK, null);
		click(survey, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE json = '{\"41\":[\"" + file.getName() + "\"]}'"));
		assertEquals(1, count("SELECT COUNT(*) FROM FileModel WHERE name = '" + file.getName() + "' AND sync = 0"));
	}

	@Test
	public void surveyListSearchesAndShowsASentSurveyReadOnly() throws Exception {
		SurveyActivity activity = newSurvey(1);
		activity.findViewById(R.id.checkbox).performClick();
		click(activity, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		// Marking every survey as sent makes the list open it read-only.
		Cache.openDatabase().execSQL("UPDATE Survey SET synch = 1");
		// A survey with only a name and a date, attached to no questionnaire or entity.
		Survey free = new Survey();
		free.setQuestName("Releve libre");
		free.setDate(new java.util.Date());
		free.save();

		MenuNewActivity home = Robolectric.setupActivity(MenuNewActivity.class);
		StaggeredGridView tiles = home.findViewById(R.id.grid_view);
		// Tile position 2 opens the survey list.
		tiles.getAdapter().getView(2, null, tiles).findViewById(R.id.crm_item_name).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SurveyListeActivity.class.getName(), started.getComponent().getClassName());
		SurveyListeActivity list = Robolectric.buildActivity(SurveyListeActivity.class, started).setup().get();
		RecyclerView cards = list.findViewById(R.id.recycler_view);
		SearchView search = (SearchView) MenuItemCompat.getActionView(item(menu(list), list.getString(R.string.search_hint)));
		// A query matching nothing empties the list; the free survey's card hides its description,
		// while the validated survey's card shows one.
		search.setQuery("zzz", false);
		assertEquals(0, cards.getAdapter().getItemCount());
		search.setQuery("libre", false);
		cards.measure(0, 0);
		cards.layout(0, 0, 480, 800);
		assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.description).getVisibility());
		search.setQuery("visite", false);
		assertEquals(1, cards.getAdapter().getItemCount());
		cards.measure(0, 0);
		cards.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.description).getVisibility());
		cards.getChildAt(0).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		// A sent survey opens in MODE 0: its checkbox stays checked but cannot be clicked, and Ok
		// only finishes without saving or changing synch.
		assertEquals(0, open.getIntExtra("MODE", -1));
		SurveyActivity shown = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
		menu(shown);
		CheckBox box = shown.findViewById(R.id.checkbox);
		assertTrue(box.isChecked());
		assertFalse(box.isClickable());
		click(shown, "Ok");
		assertTrue(shown.isFinishing());
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE synch = 1"));
	}

	@Test
	public void everyWidgetTypeIsShownAndSaved() throws Exception {
		String[] types = {"TEXT", "NUMBER", "DATE", "BARCODE", "PHOTO", "SELECT", "MULTI", "BOOLEAN", "AUDIO", "SIGNATURE", "NFC"};
		StringBuilder fields = new StringBuilder();
		// Builds eleven fields, ids 50 to 60 in types order with ordre i, each with options A and
		// B.
		for (int i = 0; i < types.length; i++) {
			fields.append(i == 0 ? "" : ",").append("{\"id\":").append(50 + i).append(",\"type\":\"").append(types[i])
					.append("\",\"ordre\":").append(i).append(",\"name\":\"").append(types[i]).append("\",\"options\":[\"A\",\"B\"]}");
		}
		Questionnaire q = questionnaire(5, "Tout", "{}");
		q.setJson("[{\"ordre\":1,\"name\":\"Tout\",\"fields\":[" + fields + "]}]");
		q.save();
		SurveyActivity activity = newSurvey(5);
		View page = activity.findViewById(R.id.pager);
		// The eleven field types give ten rows in the form.
		assertEquals(10, ((LinearLayout) page.findViewById(R.id.list_widget)).getChildCount());
		edit(page, 0).setText("abc");
		edit(page, 1).setText("4.5");
		((android.widget.Spinner) page.findViewById(R.id.field_spinner)).setSelection(2);
		// Checking the box saves field 57 as true.
		activity.findViewById(R.id.checkbox).performClick();
		// Position 9, the last row, is the NFC field, saved under id 60.
		edit(page, 9).setText("04A1B2");
		click(activity, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		Survey saved = new Select().from(Survey.class).where("questId = 5").executeSingle();
		org.json.JSONObject json = new org.json.JSONObject(saved.getJson());
		assertEquals("abc", json.getString("50"));
		assertEquals("4.5", json.getString("51"));
		// Spinner position 2 is saved as "B", so the spinner's first position holds no option.
		assertEquals("B", json.getString("55"));
		assertTrue(json.getBoolean("57"));
		assertEquals("04A1B2", json.getString("60"));
	}

	/** The descriptors this process holds open on the file. */
	private static long openOn(java.io.File file) throws Exception {
		// Lists /proc/self/fd and counts the links that resolve to the file's absolute path; a
		// link that cannot be read counts as no match.
		try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return java.nio.file.Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath());
				} catch (java.io.IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void photoAndSignatureResultsReachTheEntityForm() throws Exception {
		// Entity type 2 is inserted directly, with a required PHOTO field 71 and a SIGNATURE field
		// 72.
		android.content.ContentValues type = new android.content.ContentValues();
		type.put("typeId", 2L);
		type.put("name", "Point de vente");
		type.put("json", "[{\"id\":71,\"type\":\"PHOTO\",\"ordre\":1,\"name\":\"Facade\",\"required\":true},"
				+ "{\"id\":72,\"type\":\"SIGNATURE\",\"ordre\":2,\"name\":\"Gerant\"}]");
		Cache.openDatabase().insert("EntityType", null, type);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityActivity.class);
		intent.putExtra("TYPE", 2L);
		intent.putExtra("MODE", 1);
		EntityActivity activity = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
		LinearLayout form = activity.findViewById(R.id.list_widget);
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			form.getChildAt(i).findViewById(R.id.add_btn).performClick();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			// The photo's target comes from the MediaStore.EXTRA_OUTPUT Uri, the signature's from
			// pathToFile.
			java.io.File file = i == 0 ? new java.io.File(((android.net.Uri) started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath())
					: new java.io.File(started.intent.getStringExtra("pathToFile"));
			// The test writes a few bytes itself, standing in for the camera and the pad.
			java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
			names[i] = file.getName();
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
			// Once the result has been handled, this process must hold no descriptor open on the
			// file.
			assertEquals(0, openOn(file));
		}
		click(activity, "Ok");
		assertTrue(activity.isFinishing());
		// Each field stores its file name in a one-item list, and both files are left as unsent
		// FileModel rows.
		assertEquals(1, count("SELECT COUNT(*) FROM Entity WHERE typeId = 2 AND json = '{\"71\":[\"" + names[0] + "\"],\"72\":[\"" + names[1] + "\"]}'"));
		assertEquals(2, count("SELECT COUNT(*) FROM FileModel WHERE sync = 0"));
	}

	@Test
	public void aToggledFieldFollowsItsChoiceAndLeavesTheEventBusWithItsScreen() throws Exception {
		Questionnaire q = questionnaire(7, "Choix", "{}");
		// Field 92 toggles on field 91, and should be shown only while option B is chosen.
		q.setJson("[{\"ordre\":1,\"name\":\"Choix\",\"fields\":[{\"id\":91,\"type\":\"SELECT\",\"ordre\":1,\"name\":\"Type\",\"options\":[\"A\",\"B\"]},"
				+ "{\"id\":92,\"type\":\"TEXT\",\"ordre\":2,\"name\":\"Detail\",\"toggles\":{\"field\":91,\"option\":\"B\"}}]}]");
		q.save();
		// The survey is opened without an ENTITY extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra("MODE", 1).putExtra("QUESTIONNAIRE", q);
		ActivityController<SurveyActivity> screen = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
		View page = screen.get().findViewById(R.id.pager);
		View detail = ((LinearLayout) page.findViewById(R.id.list_widget)).getChildAt(1);
		assertEquals(View.GONE, detail.getVisibility());
		((android.widget.Spinner) page.findViewById(R.id.field_spinner)).setSelection(2);
		// Idles so the selection change reaches the toggled field before its visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, detail.getVisibility());
		// The widgets are copied before the screen is destroyed, so they can still be checked
		// afterwards.
		List<AbstractWidget> widgets = new ArrayList<>(((NewFormPage) screen.get().getSupportFragmentManager().getFragments().get(0)).getWidgets());
		screen.pause().stop().destroy();
		// Destroying the screen must unregister the toggled widget from the default EventBus.
		assertFalse(EventBus.getDefault().isRegistered(widgets.get(1)));
	}

	@Test
	public void pagesFollowTheirOrderAndARequiredFieldHoldsThePage() throws Exception {
		Questionnaire q = questionnaire(6, "Deux pages", "{}");
		// The pages are listed with ordre 2, 3 and 1, and must show as Debut, Fin, Suite.
		q.setJson("[{\"ordre\":2,\"name\":\"Fin\",\"fields\":[{\"id\":82,\"type\":\"TEXT\",\"ordre\":1,\"name\":\"Note\"}]},"
				+ "{\"ordre\":3,\"name\":\"Suite\",\"fields\":[{\"id\":83,\"type\":\"TEXT\",\"ordre\":1,\"name\":\"Avis\"}]},"
				+ "{\"ordre\":1,\"name\":\"Debut\",\"fields\":[{\"id\":81,\"type\":\"TEXT\",\"ordre\":1,\"name\":\"Nom\",\"required\":true}]}]");
		q.save();
		SurveyActivity activity = newSurvey(6);
		android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
		View first = activity.getSupportFragmentManager().getFragments().get(0).getView();
		assertEquals("Debut", ((android.widget.TextView) first.findViewById(R.id.text)).getText().toString());
		// Ok stays hidden until the last page.
		assertFalse(item(menu(activity), "Ok").isVisible());
		// ">" does not leave a page whose required field is empty.
		click(activity, ">");
		assertEquals(0, pager.getCurrentItem());
		edit(first, 0).setText("Samir");
		click(activity, ">");
		assertEquals(1, pager.getCurrentItem());
		View second = activity.getSupportFragmentManager().getFragments().get(1).getView();
		assertEquals("Fin", ((android.widget.TextView) second.findViewById(R.id.text)).getText().toString());
		edit(second, 0).setText("RAS");
		click(activity, ">");
		// Ok shows on the last page.
		assertTrue(item(menu(activity), "Ok").isVisible());
		edit(activity.getSupportFragmentManager().getFragments().get(2).getView(), 0).setText("Bon");
		click(activity, "Ok");
		answer(AlertDialog.BUTTON_POSITIVE);
		// Validation saves the answers from all three pages in one JSON object.
		assertEquals(1, count("SELECT COUNT(*) FROM Survey WHERE questId = 6 AND valid = 1 AND json = '{\"81\":\"Samir\",\"82\":\"RAS\",\"83\":\"Bon\"}'"));
	}
}
