package dz.geocontact.sync.file;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands FileSyncAdapter to the system (authority dz.geocontact.sync.files, res/xml/sync_file.xml).
 */
public class FileSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new FileSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
