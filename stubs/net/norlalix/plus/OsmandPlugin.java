// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import android.preference.PreferenceScreen;

import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.SettingsActivity;
import net.norlalix.plus.views.OsmandMapTileView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in of the host. The installed plug-ins are kept here; those whose init returned true are
 * enabled, and the host hands each hook to every enabled plug-in.
 */
public abstract class OsmandPlugin {

	private static final List<OsmandPlugin> installedPlugins = new ArrayList<>();
	private static final List<OsmandPlugin> enabledPlugins = new ArrayList<>();

	public abstract String getId();

	public abstract String getDescription();

	public abstract String getName();

	/** Called once at install; true means the plug-in is enabled. */
	public abstract boolean init(OsmandApplication app);

	public abstract void registerLayers(MapActivity activity);

	public void mapActivityCreate(MapActivity activity) {
	}

	public void registerMapContextMenuActions(MapActivity mapActivity, double latitude, double longitude,
			ContextMenuAdapter adapter, Object selectedObj) {
	}

	public void registerLayerContextMenuActions(OsmandMapTileView mapView, ContextMenuAdapter adapter, MapActivity mapActivity) {
	}

	public void updateLayers(OsmandMapTileView mapView, MapActivity activity) {
	}

	public void settingsActivityCreate(SettingsActivity activity, PreferenceScreen screen) {
	}

	/** Installs a plug-in, in place of one with the same id, and calls its init. */
	public static synchronized void installPlugin(OsmandPlugin plugin, OsmandApplication app) {
		for (OsmandPlugin p : new ArrayList<>(installedPlugins)) {
			if (p.getId().equals(plugin.getId())) {
				installedPlugins.remove(p);
				enabledPlugins.remove(p);
			}
		}
		installedPlugins.add(plugin);
		if (plugin.init(app)) {
			enabledPlugins.add(plugin);
		}
	}

	public static synchronized List<OsmandPlugin> getEnabledPlugins() {
		return new ArrayList<>(enabledPlugins);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends OsmandPlugin> T getEnabledPlugin(Class<T> clz) {
		for (OsmandPlugin p : enabledPlugins) {
			if (clz.isInstance(p)) {
				return (T) p;
			}
		}
		return null;
	}

	public static void onMapActivityCreate(MapActivity activity) {
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.mapActivityCreate(activity);
		}
	}

	public static void refreshLayers(MapActivity activity) {
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.registerLayers(activity);
		}
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.updateLayers(activity.getMapView(), activity);
		}
	}

	public static void registerMapContextMenu(MapActivity activity, double latitude, double longitude,
			ContextMenuAdapter adapter, Object selectedObj) {
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.registerMapContextMenuActions(activity, latitude, longitude, adapter, selectedObj);
		}
	}

	public static void registerLayerContextMenu(OsmandMapTileView mapView, ContextMenuAdapter adapter, MapActivity activity) {
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.registerLayerContextMenuActions(mapView, adapter, activity);
		}
	}

	public static void onSettingsActivityCreate(SettingsActivity activity, PreferenceScreen screen) {
		for (OsmandPlugin p : getEnabledPlugins()) {
			p.settingsActivityCreate(activity, screen);
		}
	}
}
