package dz.geocontact.sync.user;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands UserSyncAdapter to the system (authority dz.geocontact.sync.user, res/xml/sync_user.xml).
 */
public class UserSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new UserSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
