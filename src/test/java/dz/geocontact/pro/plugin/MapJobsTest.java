/*
 * Exercises the map for an agent and for a driver against a test server. openMap syncs types,
 * entities and fences from the server, saves questionnaires and a tour locally, and opens
 * MapActivity through the launcher centred on entity e-0001. The tests then read the map view's
 * layer list, draw the view onto a canvas, and send taps and long presses through touch. They
 * check the resulting toasts, the context-menu entries read by menuItems, and the intents those
 * entries start. clickLayerItem drives the options menu to switch layers off and on, and every
 * test calls openMap first, which starts the server that tearDown stops.
 */
package dz.geocontact.pro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.etsy.android.grid.StaggeredGridView;

import com.activeandroid.query.Select;

import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.activities.EntityListActivity;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.pro.database.GeoFence;
import dz.geocontact.sync.fence.FenceSyncAdapter;
import dz.geocontact.logistics.TourLayer;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Questionnaire;
import dz.geocontact.pro.database.Survey;
import dz.geocontact.sync.entity.EntitySyncAdapter;
import dz.geocontact.sync.type.TypeSyncAdapter;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/**
	 * Assigned by openMap.
	 */
	private Server server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Signs in, runs the type, entity and fence syncs, saves questionnaires (one of the entities'
	 * type, a free one and its child) and a tour as their syncs would, and opens the map from the
	 * launcher's "Carte" tile, centred on the first entity.
	 */
	private MapActivity openMap(String user, String password) throws Exception {
		server = TestServer.start();
		final Account account = TestServer.signIn(server, user, password);
		// The three syncs run in order inside one background call and fences come last, so polling
		// until a GeoFence row exists waits for all of them.
		TestServer.inBackground(() -> {
			new TypeSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, new Bundle(), "dz.geocontact.sync.type", null, new SyncResult());
			new EntitySyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, new Bundle(), "dz.geocontact.sync.entity", null, new SyncResult());
			new FenceSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, new Bundle(), "dz.geocontact.sync.fence", null, new SyncResult());
			return null;
		});
		TestServer.until(() -> new Select().from(GeoFence.class).exists());
		// Questionnaire 1 has type 1, the type the ground menu's "Ajouter Magasin" passes;
		// questionnaire 2 has no type and lists 3 as a child; questionnaire 3 has no type.
		questionnaire(1L, "Visite magasin", 1L, "{}");
		questionnaire(2L, "Releve des prix", null, "{\"3\": {}}");
		questionnaire(3L, "Sous-questionnaire", null, "{}");
		// The tour lists e-0001 as stop 1; the driver test reads that entity's name from the stop
		// list.
		Loaded tour = new Loaded();
		tour.setEntities("{\"e-0001\": {\"order\": 1, \"status\": 0}}");
		tour.save();
		MenuNewActivity menu = Robolectric.setupActivity(MenuNewActivity.class);
		StaggeredGridView tiles = menu.findViewById(R.id.grid_view);
		// Tile 1 is the map tile; clicking its label starts MapActivity, which is checked before
		// the intent is replayed.
		tiles.getAdapter().getView(1, null, tiles).findViewById(R.id.crm_item_name).performClick();
		Intent carte = shadowOf(menu).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), carte.getComponent().getClassName());
		MapActivity map = Robolectric.buildActivity(MapActivity.class, carte).setup().get();
		Entity e = entity("e-0001");
		// Centring on the entity at zoom 15 puts it on screen so its pixel position can be tapped,
		// and idling lets posted map work run first.
		map.getMapView().setLatLon(e.getLatitude(), e.getLongitude());
		map.getMapView().setZoom(15);
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static void questionnaire(Long questId, String name, Long typeId, String children) {
		Questionnaire q = new Questionnaire();
		q.setQuestId(questId);
		q.setName(name);
		q.setTypeId(typeId);
		q.setChildren(children);
		q.setJson("[]");
		q.save();
	}

	private static Entity entity(String uuid) {
		// executeSingle returns the first matching row, or null if the sync saved none.
		return new Select().from(Entity.class).where("uuid = ?", uuid).executeSingle();
	}

	private static List<Class<?>> layerClasses(MapActivity map) {
		List<Class<?>> classes = new ArrayList<>();
		for (OsmandMapLayer l : map.getMapView().getLayers()) {
			classes.add(l.getClass());
		}
		return classes;
	}

	/**
	 * Holding DOWN while the looper clock advances by holdMs decides between tap and long press:
	 * 10 ms gives a tap, and 1500 ms passes the long-press timeout. The final 1000 ms idle lets
	 * delayed tap handling and dialogs run before the caller checks them.
	 */
	private static void touch(OsmandMapTileView view, float x, float y, long holdMs) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Each entry is String.valueOf of its adapter item, so menu entries are matched by their
	 * titles.
	 */
	private static List<String> menuItems(AlertDialog dialog) {
		ListView list = dialog.getListView();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	@Test
	public void agentMapShowsLayersTapsAndMenus() throws Exception {
		MapActivity map = openMap("agent", "agent-pass");
		List<Class<?>> layers = layerClasses(map);
		// An agent gets the entity, fence and questionnaire layers but no tour layer.
		assertTrue(layers.toString(), layers.contains(ProLayer.class) && layers.contains(FenceLayer.class) && layers.contains(GQGLayer.class));
		assertFalse(layers.contains(TourLayer.class));

		OsmandMapTileView view = map.getMapView();
		Entity e = entity("e-0001");
		// Drawing into a canvas the size of the view lets ShadowCanvas record paths and rects; at
		// least one rect must be painted in the entity's colour.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertTrue(drawn.getPathPaintHistoryCount() > 0);
		boolean entityDrawn = false;
		for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
			entityDrawn |= drawn.getDrawnRect(i).paint.getColor() == e.getColor();
		}
		assertTrue(entityDrawn);

		// The rotated pixel of the entity's coordinates is where a tap lands on it.
		float x = view.getRotatedMapXForPoint(e.getLatitude(), e.getLongitude());
		float y = view.getRotatedMapYForPoint(e.getLatitude(), e.getLongitude());
		touch(view, x, y, 10);
		// A tap on the entity shows its type and name in a toast.
		assertEquals("Magasin : Superette El Amel", ShadowToast.getTextOfLatestToast());
		// with the filter on another type, a tap or a long press finds no entity
		ProPlugin pro = OsmandPlugin.getEnabledPlugin(ProPlugin.class);
		// Type 99 is a filter on another type; updateLayers is called after each change so the
		// layers use the new value.
		pro.ENTITY_TYPE.set(99L);
		pro.updateLayers(view, map);
		// Comparing toast counts before and after shows the tap produced no toast.
		int toasts = ShadowToast.shownToastCount();
		touch(view, x, y, 10);
		assertEquals(toasts, ShadowToast.shownToastCount());
		touch(view, x, y, 1500);
		assertFalse(menuItems((AlertDialog) ShadowDialog.getLatestDialog()).contains("Voir Magasin"));
		// Setting the filter back to 0 brings the entity back for the presses that follow.
		pro.ENTITY_TYPE.set(0L);
		pro.updateLayers(view, map);

		touch(view, x, y, 1500);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = menuItems(menu);
		assertTrue(items.toString(), items.contains("Voir Magasin") && items.contains("Visite magasin"));
		menu.getListView().performItemClick(null, items.indexOf("Voir Magasin"), 0);
		// Entity pages are started for a result; building EntityActivity from the started intent
		// checks that it sets up with these extras.
		Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(EntityActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("e-0001", started.getStringExtra("ENTITY_UUID"));
		Robolectric.buildActivity(EntityActivity.class, started).setup();

		// Pixel (5,5) is near a corner of the view, away from the centred entity, so the long
		// press gives the ground menu.
		touch(view, 5, 5, 1500);
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		items = menuItems(menu);
		// The ground menu offers adding an entity and the untyped questionnaire, but not the typed
		// one, not the one listed as a child, and no relocation entry in this test.
		assertTrue(items.toString(), items.contains("Ajouter Magasin") && items.contains("Releve des prix"));
		assertFalse(items.contains("Visite magasin") || items.contains("Sous-questionnaire"));
		assertFalse(items.contains("Relocaliser le POI"));
		menu.getListView().performItemClick(null, items.indexOf("Ajouter Magasin"), 0);
		started = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(EntityActivity.class.getName(), started.getComponent().getClassName());
		// Adding from the ground passes type 1 as the TYPE extra.
		assertEquals(1L, started.getSerializableExtra("TYPE"));
		Robolectric.buildActivity(EntityActivity.class, started).setup();
	}

	@Test
	public void questionnaireItemsOpenSurveys() throws Exception {
		MapActivity map = openMap("agent", "agent-pass");
		OsmandMapTileView view = map.getMapView();
		Entity e = entity("e-0001");
		touch(view, view.getRotatedMapXForPoint(e.getLatitude(), e.getLongitude()), view.getRotatedMapYForPoint(e.getLatitude(), e.getLongitude()), 1500);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, menuItems(menu).indexOf("Visite magasin"), 0);
		// On an entity, a questionnaire entry starts SurveyActivity directly, with the
		// questionnaire and the entity as extras.
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Visite magasin", ((Questionnaire) started.getSerializableExtra("QUESTIONNAIRE")).getName());
		assertEquals("e-0001", ((Entity) started.getSerializableExtra("ENTITY")).getUuid());
		Robolectric.buildActivity(SurveyActivity.class, started).setup();

		touch(view, 5, 5, 1500);
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, menuItems(menu).indexOf("Releve des prix"), 0);
		started = shadowOf(map).getNextStartedActivity();
		assertEquals("Releve des prix", ((Questionnaire) started.getSerializableExtra("QUESTIONNAIRE")).getName());
		// From the ground, the untyped questionnaire is started with MODE 1 and the coordinates
		// under the press.
		assertEquals(1, started.getIntExtra("MODE", 0));
		assertEquals(view.getLatitudeFromPixel(5), started.getDoubleExtra("LATITUDE", 0), 1e-9);
		Robolectric.buildActivity(SurveyActivity.class, started).setup();

		// "Voir Dernier" opens the latest of the entity's synchronised surveys
		for (long date : new long[] { 1000L, 2000L }) {
			Survey s = new Survey();
			s.setUuid("s-" + date);
			s.setEntityUUID("e-0001");
			s.setQuestId(1L);
			s.setValid(true);
			s.setSynch(true);
			s.setDate(new Date(date));
			s.save();
		}
		touch(view, view.getRotatedMapXForPoint(e.getLatitude(), e.getLongitude()), view.getRotatedMapYForPoint(e.getLatitude(), e.getLongitude()), 1500);
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// With these surveys present, choosing the questionnaire shows a further dialog, whose
		// positive button is pressed next.
		menu.getListView().performItemClick(null, menuItems(menu).indexOf("Visite magasin"), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// s-2000 has the later date, so it is the survey opened.
		assertEquals("s-2000", ((Survey) shadowOf(map).getNextStartedActivity().getSerializableExtra("SURVEY")).getUuid());
	}

	@Test
	public void longPressOnGroundOffersRelocationOnceValidated() throws Exception {
		MapActivity map = openMap("agent", "agent-pass");
		// VALIDATED is set before the long press, which makes "Relocaliser le POI" appear in the
		// ground menu.
		GeoContactUtil.VALIDATED.set(true);
		OsmandMapTileView view = map.getMapView();
		touch(view, 5, 5, 1500);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = menuItems(menu);
		menu.getListView().performItemClick(null, items.indexOf("Relocaliser le POI"), 0);
		Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
		// Relocation starts EntityListActivity in ACTION_GEO mode, with the latitude and longitude
		// of the pressed point.
		assertEquals(EntityListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(EntityListActivity.ACTION_GEO, started.getIntExtra(EntityListActivity.ACTION, 0));
		assertEquals(view.getLatitudeFromPixel(5), started.getDoubleExtra(EntityListActivity.LATITUDE, 0), 1e-9);
		assertEquals(view.getLongitudeFromPixel(5), started.getDoubleExtra(EntityListActivity.LONGITUDE, 0), 1e-9);
	}

	/** Clicks the options-menu item with that title, as the host's layer menu does. */
	private static void clickLayerItem(MapActivity map, String title) {
		Menu menu = new RoboMenu(map);
		// onPrepareOptionsMenu fills a new RoboMenu on each call, so each lookup sees the titles
		// as they are after earlier toggles.
		map.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				map.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		// A missing title fails the test instead of passing without a click.
		throw new AssertionError(title + " not in the layer menu");
	}

	@Test
	public void driverMapHasTourLayerAndLayerMenuSwitchesLayers() throws Exception {
		MapActivity map = openMap("driver", "driver-pass");
		// A driver also gets the tour layer, and the map's first accessible content is the stop
		// list, whose first row names the tour's entity.
		assertTrue(layerClasses(map).contains(TourLayer.class));
		ListView stops = (ListView) map.accessibleContent.get(0);
		assertEquals("Superette El Amel", ((TextView) stops.getAdapter().getView(0, null, stops).findViewById(R.id.event_entity)).getText().toString());

		String[] items = { "Points GeoContact", "Zones", "Questionnaires" };
		Class<?>[] layers = { ProLayer.class, FenceLayer.class, GQGLayer.class };
		// Each item toggles its layer: the first click removes it from the map view and the second
		// puts it back, checked for all three layers.
		for (int i = 0; i < items.length; i++) {
			clickLayerItem(map, items[i]);
			assertFalse(items[i], layerClasses(map).contains(layers[i]));
			clickLayerItem(map, items[i]);
			assertTrue(items[i], layerClasses(map).contains(layers[i]));
		}
	}
}
