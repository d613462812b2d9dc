// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

/** The host's screens that plug-ins open. */
public class OsmandIntents {
	public static Class<?> getSettingsActivity() {
		return SettingsActivity.class;
	}
}
