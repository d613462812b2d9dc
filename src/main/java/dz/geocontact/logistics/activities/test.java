/*
 * Activity whose creation only calls the superclass; it sets no content view.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.os.Bundle;

public class test extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
