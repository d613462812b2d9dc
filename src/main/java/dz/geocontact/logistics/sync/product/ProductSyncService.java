/*
 * Each bind creates a new ProductSyncAdapter on the application context rather than on the
 * service, and gives its binder to the sync framework.
 */
package dz.geocontact.logistics.sync.product;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands ProductSyncAdapter to the system (authority dz.geocontact.logistics.sync.product, res/xml/sync_product.xml).
 */
public class ProductSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new ProductSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
