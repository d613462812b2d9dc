package dz.geocontact;

import com.activeandroid.ActiveAndroid;

import dz.geocontact.order.OrderPlugin;
import dz.geocontact.pro.plugin.GQGPlugin;
import dz.geocontact.pro.plugin.ProPlugin;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.util.GeoContactUtil;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;

/**
 * The application: opens the database, sets up GeoContactUtil and installs the plug-ins in the
 * map host. SyncPlugin is built first, since the others read its static preferences.
 */
public class GeoContactApplication extends OsmandApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		GeoContactUtil.init(this);
		GeoContactUtil.initRequestQueue(this);
		OsmandPlugin[] plugins = { new SyncPlugin(this), new ProPlugin(this), new GQGPlugin(this), new OrderPlugin() };
		for (OsmandPlugin plugin : plugins) {
			OsmandPlugin.installPlugin(plugin, this);
		}
	}
}
