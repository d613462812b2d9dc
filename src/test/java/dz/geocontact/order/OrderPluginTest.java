/*
 * Checks the settings entry that downloads the product catalogue. The test opens the settings from
 * the home drawer and clicks the "Catalogue produits" preference, first with no active network and
 * then with Wi-Fi. After each click it inspects the toast and the requests recorded by
 * Robolectric's DownloadManager shadow. The download id is read back from the order plugin's
 * shared preferences, and the archive is fetched from the test server by hand. A completion
 * broadcast carrying that id then leads to the archive being unpacked into the per-product picture
 * folders.
 */
package dz.geocontact.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.activities.MenuNewActivity;
import dz.geocontact.order.util.OrderUtil;
import net.norlalix.plus.activities.SettingsActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class OrderPluginTest {

	/**
	 * Started inside the test and stopped after it by stop.
	 */
	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	/** "Catalogue produits" of the settings opened from the home screen's drawer. */
	private Preference catalogueEntry() {
		MenuNewActivity home = Robolectric.setupActivity(MenuNewActivity.class);
		((ListView) home.findViewById(R.id.list_drawer)).performItemClick(null, 3, 3);
		// Drawer item 3 starts the settings; its intent is replayed into a SettingsActivity to
		// reach the preference screen.
		Intent settings = shadowOf(home).getNextStartedActivity();
		PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getPreferenceScreen();
		// Only top-level preferences are scanned and matched by title; if none matches, the test
		// fails.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if ("Catalogue produits".equals(String.valueOf(screen.getPreference(i).getTitle()))) {
				return screen.getPreference(i);
			}
		}
		throw new AssertionError("no catalogue entry");
	}

	@Test
	public void catalogueDownloadStartsWithANetworkAndIsRefusedWithoutOne() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "agent", "agent-pass");
		Context app = RuntimeEnvironment.getApplication();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		Preference entry = catalogueEntry();

		// With a null active network, the click shows a toast and enqueues nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		assertEquals("Pas de connexion internet", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(manager).getRequestCount());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network lets the same click enqueue exactly one request.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// The click stores the enqueued id under OrderUtil's key; the default of -1 would match no
		// recorded request.
		long id = app.getSharedPreferences(OrderUtil.PREFERENCE_NAME, 0).getLong(OrderUtil.KEY_NAME_DOWNLOAD_ID, -1);
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertTrue(shadowOf(request).getUri().toString().endsWith("/product/catalog"));
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("geocontact/products.zip"));

		// the finished download is unzipped where the catalogue looks for the pictures
		File catalogue = new File(Environment.getExternalStorageDirectory(), "geocontact/products.zip");
		catalogue.getParentFile().mkdirs();
		// The shadow DownloadManager transfers nothing, so the archive is copied from the
		// request's URI to its destination before completion is reported.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, catalogue.toPath());
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling the main looper lets the completion receiver run before the picture is read.
		shadowOf(Looper.getMainLooper()).idle();
		File picture = new File(Environment.getExternalStorageDirectory(), "geocontact/products/1/yaourt.png");
		// A picture 16 pixels wide shows the archive was extracted under products/1, the folder
		// layout the catalogue tests read pictures from.
		assertEquals(16, BitmapFactory.decodeFile(picture.getPath()).getWidth());
	}
}
