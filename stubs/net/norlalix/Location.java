// Plain stand-in for the map host application (not the host itself).
package net.norlalix;

/** A position fix of the host, with the members the plug-ins use. */
public class Location {
	private final String provider;
	private double latitude;
	private double longitude;

	public Location(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** Distance in metres to another fix, as Android computes it. */
	public float distanceTo(Location dest) {
		float[] results = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, dest.latitude, dest.longitude, results);
		return results[0];
	}
}
