/*
 * Registers a map-app plugin under a fixed id whose one visible addition is a settings entry that
 * downloads the product catalog. init always succeeds, and the layer and context-menu hooks add
 * nothing. settingsActivityCreate builds the entry and attaches a click listener that checks for
 * an active network before handing off to OrderUtil.downloadProducts. The entry is added to the
 * screen only when GeoContactUtil.isConnected() returns true.
 */
package dz.geocontact.order;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import dz.geocontact.R;
import dz.geocontact.order.util.OrderUtil;
import dz.geocontact.util.GeoContactUtil;

import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.SettingsActivity;

public class OrderPlugin extends OsmandPlugin {

	private static final String ID = "dz.geocontact.crm.order";
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	public String getName() {
		return "Commandes";
	}
	
	@Override
	public boolean init(final OsmandApplication app) {
		return true;
	}
	
	@Override
	public void registerLayers(MapActivity activity) {
	
	}
	
	@Override
	public void registerMapContextMenuActions(MapActivity mapActivity, double latitude, double longitude,
			ContextMenuAdapter adapter, Object selectedObj) {
	
	}
	
	@Override
	public void settingsActivityCreate(final SettingsActivity activity, PreferenceScreen screen) {
        // The base class builds its own preferences first, so this entry is appended after them.
        super.settingsActivityCreate(activity, screen);
        Preference grp = new Preference(activity);
        grp.setTitle(R.string.product_catalog_title);
        grp.setSummary(R.string.product_catalog_desc);
        grp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no default network is active; in that
                // case a short toast replaces the download.
                if (activeNetworkInfo != null) {
                    OrderUtil.downloadProducts(activity);
                } else {
                    Toast.makeText(activity, "Pas de connexion internet", Toast.LENGTH_SHORT).show();
                }
                // Returning true tells the preference framework the click was handled.
                return true;
            }
        });
        // The entry is built on every call, but it is only shown when isConnected() is true at the
        // moment the screen is created.
        if(GeoContactUtil.isConnected()) {
            screen.addPreference(grp);
        }
    }
	
}
