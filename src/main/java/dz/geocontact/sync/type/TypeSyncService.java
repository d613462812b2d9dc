package dz.geocontact.sync.type;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands TypeSyncAdapter to the system (authority dz.geocontact.sync.type, res/xml/sync_type.xml).
 */
public class TypeSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new TypeSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
