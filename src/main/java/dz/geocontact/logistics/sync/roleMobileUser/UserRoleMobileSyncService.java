/*
 * On each bind, a new UserRoleMobileSyncAdapter is built on the application context rather than on
 * the service, and its binder is returned to the sync framework.
 */
package dz.geocontact.logistics.sync.roleMobileUser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands UserRoleMobileSyncAdapter to the system (authority dz.geocontact.logistics.sync.roleMobileUser, res/xml/sync_user_role_mobile.xml).
 */
public class UserRoleMobileSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new UserRoleMobileSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
