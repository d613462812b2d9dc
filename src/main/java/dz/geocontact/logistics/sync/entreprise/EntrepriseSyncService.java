/*
 * On every bind, a fresh EntrepriseSyncAdapter is created on the application context rather than
 * on the service, and the sync framework receives its binder.
 */
package dz.geocontact.logistics.sync.entreprise;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands EntrepriseSyncAdapter to the system (authority dz.geocontact.logistics.sync.entreprise, res/xml/sync_entreprise.xml).
 */
public class EntrepriseSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new EntrepriseSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
