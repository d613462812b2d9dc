/*
 * Boots the launcher activity under Robolectric against a local test server with an agent signed
 * in, renders its window to a PNG, opens the navigation drawer, and checks the visible texts.
 * Native graphics mode makes the draw produce real pixels, and the qualifiers fix a 360×640 dp
 * portrait screen.
 */
package dz.geocontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.sync.SyncPlugin;
import server.Server;

/**
 * The start, as the README's start command runs it: the replacement server, the app booted from
 * its manifest, the launcher's home screen printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port")
public class StartTest {

	private Server server;

	@After
	public void stop() {
		// Runs even when an assertion fails, so the server does not outlive the test.
		server.stop();
	}

	@Test
	public void launcherShowsTheHomeScreenWithItsSevenTilesAndTheDrawer() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "agent", "agent-pass");
		// Presets the last-sync times. QuestSyncAdapter, for one, sends QUEST_LAST_SYNC as the
		// timestamp of its change request.
		SyncPlugin.ENTITY_LAST_SYNC.set(1700000000000L);
		SyncPlugin.TYPE_LAST_SYNC.set(1700000000000L);
		SyncPlugin.QUEST_LAST_SYNC.set(1700000000000L);

		Intent launch = getLauncherIntent();
		// setup() drives the activity through create to resume, and visible() attaches the window
		// so the decor view has the size used for the bitmap.
		Activity home = Robolectric.buildActivity(MenuNewActivity.class, launch).setup().visible().get();
		View screen = home.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// Opens the drawer without animation; idling the main looper then runs pending work before
		// the texts are read.
		drawer.openDrawer(home.findViewById(R.id.left_drawer), false);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		collectTexts(screen, texts);
		System.out.println("Home screen and its drawer: " + texts);

		AdapterView<?> tiles = (AdapterView<?>) home.findViewById(R.id.grid_view);
		// Counts every tile in the grid's adapter. The names below are checked only among the
		// visible texts.
		assertEquals(7, tiles.getAdapter().getCount());
		for (String tile : new String[] { "Calendrier", "Carte", "Formulaires", "Carnet d'adresses", "Logistique", "Média", "Catalogue" }) {
			assertTrue(tile, texts.contains(tile));
		}
		for (String row : new String[] { "agent", "GPS activé", "Paramètres", "Synchronisation" }) {
			assertTrue(row, texts.contains(row));
		}
		// The connection label depends on the network state seen at run time, so any of the three
		// is accepted.
		assertTrue(texts.contains("Wifi") || texts.contains("Mobile") || texts.contains("pas de connexion"));
		// Joined into one string because the label continues with the date after this prefix.
		assertTrue(String.join("|", texts).contains("Dernière synchronisation le"));
	}

	private Intent getLauncherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("dz.geocontact");
		Intent found = new Intent(main);
		// Takes the first activity in the package that matches MAIN and LAUNCHER; if there is
		// none, get(0) throws.
		found.setClassName("dz.geocontact",
				org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
						.queryIntentActivities(main, 0).get(0).activityInfo.name);
		return found;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Texts are trimmed and collected in depth-first order.
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
