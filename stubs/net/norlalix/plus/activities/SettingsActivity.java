// Plain stand-in for the map host application (not the host itself).
package net.norlalix.plus.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import net.norlalix.plus.OsmandPlugin;

/** The host's settings screen: an empty screen that every enabled plug-in fills with its entries. */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		OsmandPlugin.onSettingsActivityCreate(this, screen);
	}
}
