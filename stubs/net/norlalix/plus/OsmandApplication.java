// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.accessibility.AccessibilityManager;

import net.norlalix.plus.routing.RoutingHelper;

import java.io.File;

/** The host's application: settings, location, routing state and the app folder. */
public class OsmandApplication extends Application {

	/** What the host offers plug-ins beyond the plain API. */
	public class InternalAPI {
		public boolean accessibilityEnabled() {
			return ((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
		}
	}

	private OsmandSettings settings;
	private OsmAndLocationProvider locationProvider;
	private final RoutingHelper routingHelper = new RoutingHelper();
	private final InternalAPI internalAPI = new InternalAPI();

	public synchronized OsmandSettings getSettings() {
		if (settings == null) {
			settings = new OsmandSettings(this);
		}
		return settings;
	}

	public synchronized OsmAndLocationProvider getLocationProvider() {
		if (locationProvider == null) {
			locationProvider = new OsmAndLocationProvider(this);
		}
		return locationProvider;
	}

	public RoutingHelper getRoutingHelper() {
		return routingHelper;
	}

	public InternalAPI getInternalAPI() {
		return internalAPI;
	}

	/** A folder (or file) under the host's data folder, <external storage>/geocontact, where the app's downloads go. */
	public File getAppPath(String path) {
		File root = new File(Environment.getExternalStorageDirectory(), "geocontact");
		root.mkdirs();
		return new File(root, path);
	}

	/** The host has one theme, the one of the manifest. */
	public void applyTheme(Context c) {
	}

	public void closeApplication(Activity activity) {
		activity.finishAffinity();
	}
}
