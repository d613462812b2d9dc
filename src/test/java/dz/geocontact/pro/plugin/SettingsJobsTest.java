/*
 * Checks that the settings screen opened from the launcher drawer changes with sign-in. Before
 * sign-in it holds a single connection entry. After sign-in it shows a sign-out entry carrying the
 * user name and the product catalogue, and the server address and connection entries are gone.
 * Each test starts the test server itself, and tearDown stops it.
 */
package dz.geocontact.pro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import net.norlalix.plus.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.activities.MenuNewActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private Server server;

	@After
	public void tearDown() {
		// Every test here assigns server before it ends, because stop is called on it with no null
		// check.
		server.stop();
	}

	/** Opens "Paramètres" from the launcher's drawer. */
	private static PreferenceScreen openSettings() {
		MenuNewActivity menu = Robolectric.setupActivity(MenuNewActivity.class);
		ListView drawer = menu.findViewById(R.id.list_drawer);
		// Drawer position 3, with id 3, is the entry that starts SettingsActivity, as the
		// class-name assertion below checks.
		drawer.performItemClick(null, 3, 3);
		// Robolectric only records the started activity, so its intent is taken here and the
		// settings activity is built by hand from it.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().getPreferenceScreen();
	}

	/**
	 * Linear search over the top-level preferences by title, returning the first match or null
	 * when none matches; titles go through String.valueOf, so a null title compares as "null".
	 */
	private static Preference find(PreferenceScreen screen, String title) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (title.equals(String.valueOf(screen.getPreference(i).getTitle()))) {
				return screen.getPreference(i);
			}
		}
		return null;
	}

	@Test
	public void settingsShowConnectionAndCatalogueBySignIn() throws Exception {
		server = TestServer.start();
		PreferenceScreen screen = openSettings();
		assertEquals(1, screen.getPreferenceCount());
		assertEquals("Connexion", String.valueOf(screen.getPreference(0).getTitle()));

		TestServer.signIn(server, "agent", "agent-pass");
		// A new activity is built after sign-in so the screen is created again from the signed-in
		// state.
		screen = openSettings();
		// The sign-out entry's summary carries the signed-in user name.
		assertEquals("agent", String.valueOf(find(screen, "Déconnexion").getSummary()));
		assertEquals("Catalogue produits", String.valueOf(find(screen, "Catalogue produits").getTitle()));
		assertNull(find(screen, "Adresse Serveur"));
		assertNull(find(screen, "Connexion"));
	}
}
