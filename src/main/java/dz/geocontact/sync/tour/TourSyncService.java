package dz.geocontact.sync.tour;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands TourSyncAdapter to the system (authority dz.geocontact.sync.tour, res/xml/sync_tour.xml).
 */
public class TourSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new TourSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
