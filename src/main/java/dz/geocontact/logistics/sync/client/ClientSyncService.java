/*
 * On each bind, builds a new ClientSyncAdapter on the application context rather than on the
 * service, and returns its binder to the sync framework.
 */
package dz.geocontact.logistics.sync.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands ClientSyncAdapter to the system (authority dz.geocontact.logistics.sync.client, res/xml/sync_client.xml).
 */
public class ClientSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new ClientSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
