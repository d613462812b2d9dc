package dz.geocontact.sync.route;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands RouteSyncAdapter to the system (authority dz.geocontact.sync.route, res/xml/sync_route.xml).
 */
public class RouteSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new RouteSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
