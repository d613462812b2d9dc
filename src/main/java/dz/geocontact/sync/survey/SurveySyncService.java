package dz.geocontact.sync.survey;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SurveySyncAdapter to the system (authority dz.geocontact.sync.survey, res/xml/sync_survey.xml).
 */
public class SurveySyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new SurveySyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
