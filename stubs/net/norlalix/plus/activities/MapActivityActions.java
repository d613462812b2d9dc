// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

import android.app.Activity;
import android.view.View;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.data.LatLon;
import net.norlalix.plus.OsmandApplication;

/** Actions that the host offers for a place. */
public class MapActivityActions {

	/** Adds "show on the map": the map opens centred on the place at the given zoom. */
	public static void createDirectionsActions(QuickAction qa, final LatLon location, final Object obj, final String name,
			final int z, final Activity activity, boolean saveHistory, Object extra) {
		ActionItem showOnMap = new ActionItem();
		showOnMap.setTitle("Voir sur la carte");
		showOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OsmandApplication) activity.getApplication()).getSettings().setMapLocationToShow(
						location.getLatitude(), location.getLongitude(), z, obj, name, null);
				MapActivity.launchMapActivityMoveToTop(activity);
			}
		});
		qa.addActionItem(showOnMap);
	}
}
