/*
 * Checks that the GPS activation screen's button, the second child of its root layout, opens the
 * system location source settings and finishes the screen.
 */
package dz.geocontact.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSActivationActivityTest
{
    @Test
    public void buttonOpensLocationSettingsAndFinishes()
    {
        GPSActivationActivity activity = Robolectric.setupActivity(GPSActivationActivity.class);
        // The first child of the content frame is the root of the layout the activity inflated.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        layout.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        assertTrue(activity.isFinishing());
    }
}
