/*
 * Shows a prompt asking the user to turn on location.
 */
package dz.geocontact.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dz.geocontact.R;

/**
 * Activity displayed to ask to user to activate GPS.
 */
public class GPSActivationActivity extends Activity
{

    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_dialog);
    }

    public void onClick(View v)
    {
	    // Opens the system location settings and finishes this activity, so going back does not
	    // return to the prompt.
	    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    startActivity(intent);
	    finish();
    }
    
}
