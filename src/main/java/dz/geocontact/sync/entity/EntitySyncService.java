package dz.geocontact.sync.entity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands EntitySyncAdapter to the system (authority dz.geocontact.sync.entity, res/xml/sync_entity.xml).
 */
public class EntitySyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new EntitySyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
