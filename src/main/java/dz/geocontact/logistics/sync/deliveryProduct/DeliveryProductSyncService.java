/*
 * Each time the sync framework binds, a new DeliveryProductSyncAdapter is built on the application
 * context rather than on the service, and its binder is handed back.
 */
package dz.geocontact.logistics.sync.deliveryProduct;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands DeliveryProductSyncAdapter to the system (authority dz.geocontact.logistics.sync.deliveryProduct, res/xml/sync_delivery_product.xml).
 */
public class DeliveryProductSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new DeliveryProductSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
