// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import android.content.Context;
import android.location.LocationManager;

import net.norlalix.Location;

/** The device position, read from Android's LocationManager (GPS first, then network). */
public class OsmAndLocationProvider {

	public interface OsmAndCompassListener {
		void updateCompassValue(float value);
	}

	public interface OsmAndLocationListener {
		void updateLocation(Location location);
	}

	private final OsmandApplication app;

	public OsmAndLocationProvider(OsmandApplication app) {
		this.app = app;
	}

	public Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				android.location.Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					Location res = new Location(l.getProvider());
					res.setLatitude(l.getLatitude());
					res.setLongitude(l.getLongitude());
					return res;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider: try the next one
			}
		}
		return null;
	}

	/** The host records no track of its own: the last recorded position is the last known one. */
	public Location getLastRecordedLocation() {
		return getLastKnownLocation();
	}

	/** There is no compass here: no value is ever sent. */
	public void registerOrUnregisterCompassListener(boolean register) {
	}

	/** Positions are read when asked for, so there is nothing to resume. */
	public void resumeAllUpdates() {
	}

	public static boolean isPointAccurateForRouting(Location loc) {
		return loc != null;
	}
}
