/*
 * Each onBind builds a new EntityStatusSyncAdapter on the application context, with
 * auto-initialize on, and returns its binder.
 */
package dz.geocontact.sync.entityStatus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands EntityStatusSyncAdapter to the system (authority dz.geocontact.sync.entityStatus, res/xml/sync_entity_status.xml).
 */
public class EntityStatusSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new EntityStatusSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
