// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.routing;

import net.norlalix.Location;
import net.norlalix.data.LatLon;

import java.util.List;

/** Keeps the route target; no route is computed and the waypoints and start are not used. */
public class RoutingHelper {
	/** A route given as a track (none here). */
	public static class GPXRouteParams {
	}

	private LatLon finalLocation;
	private GPXRouteParams currentGPXRoute;

	public synchronized void setFinalAndCurrentLocation(LatLon finalLocation, List<LatLon> intermediatePoints,
			Location currentLocation, GPXRouteParams gpxRoute) {
		this.finalLocation = finalLocation;
		this.currentGPXRoute = gpxRoute;
	}

	public synchronized GPXRouteParams getCurrentGPXRoute() {
		return currentGPXRoute;
	}

	public synchronized LatLon getFinalLocation() {
		return finalLocation;
	}
}
