/*
 * Checks the app's background location work against the test server, with the agent account signed
 * in before each test. Starting the app launches the tracking and GPS status services. One
 * location fix handed to TrackingService reaches the server's track collection and is written to a
 * single GPX file. With the GPS provider off, GPSStatusService sends a status entry of false and
 * starts GPSActivationActivity.
 */
package dz.geocontact.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dz.geocontact.TestServer;
import dz.geocontact.activities.GPSActivationActivity;
import dz.geocontact.sync.SyncAdaptersTest;
import net.norlalix.plus.OsmandApplication;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private Server server;
	private Account account;

	@Before
	public void signIn() throws Exception {
		server = TestServer.start();
		account = TestServer.signIn(server, "agent", "agent-pass");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void appStartStartsTrackingAndGpsWatch() {
		List<String> started = new ArrayList<>();
		// Drains Robolectric's queue of started services; getNextStartedService returns null once
		// the queue is empty.
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.contains(TrackingService.class.getName()));
		assertTrue(started.contains(GPSStatusService.class.getName()));
	}

	@Test
	public void eachFixIsKeptInTheDaysTrackAndSentToTheServer() throws Exception {
		// Flags 0 and start id 1 stand in for the system's start call, so the service is running
		// before a fix is fed to it.
		TrackingService service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.7525);
		fix.setLongitude(3.04197);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered directly, as the location manager would deliver it.
		service.onLocationChanged(fix);

		// Sending happens asynchronously, so the test polls until the server holds at least one
		// track item.
		TestServer.until(() -> SyncAdaptersTest.held(server, account, "track").size() > 0);
		JsonArray held = SyncAdaptersTest.held(server, account, "track");
		assertEquals(36.7525, held.get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
		File[] tracks = ((OsmandApplication) RuntimeEnvironment.getApplication()).getAppPath(SaveGPXService.GPX_DIR).listFiles();
		assertEquals(1, tracks.length);
		// The GPX file writes latitude with six decimals, so 36.7525 appears as lat="36.752500".
		assertTrue(new String(Files.readAllBytes(tracks[0].toPath()), StandardCharsets.UTF_8).contains("lat=\"36.752500\""));
	}

	@Test
	public void gpsSwitchedOffIsSentAndAsksToSwitchItOn() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is disabled before the service starts, so the service's first check finds
		// GPS off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildService(GPSStatusService.class).create().startCommand(0, 1);

		TestServer.until(() -> SyncAdaptersTest.held(server, account, "track").size() > 0);
		boolean off = false;
		for (JsonElement status : SyncAdaptersTest.held(server, account, "track")) {
			// An entry counts only when it has a status key set to false; entries without one,
			// such as position fixes, are skipped.
			off |= status.getAsJsonObject().has("status") && !status.getAsJsonObject().get("status").getAsBoolean();
		}
		assertTrue(off);
		// The prompt to switch GPS on is an activity start, which Robolectric records instead of
		// launching.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GPSActivationActivity.class.getName(), asked.getComponent().getClassName());
	}
}
