// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus;

import java.util.Locale;

/** Formats values for display. */
public class OsmAndFormatter {
	public static String getFormattedDistance(float meters, OsmandApplication ctx) {
		if (meters < 1000) {
			return Math.round(meters) + " m";
		}
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
	}
}
