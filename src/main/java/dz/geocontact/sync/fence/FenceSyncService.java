package dz.geocontact.sync.fence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands FenceSyncAdapter to the system (authority dz.geocontact.sync.fence, res/xml/sync_fence.xml).
 */
public class FenceSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new FenceSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
