/*
 * Each time the sync framework binds, a new OrderProductSyncAdapter is created on the application
 * context rather than on the service, and its binder is returned.
 */
package dz.geocontact.logistics.sync.orderProduct;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands OrderProductSyncAdapter to the system (authority dz.geocontact.logistics.sync.orderProduct, res/xml/sync_order_product.xml).
 */
public class OrderProductSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new OrderProductSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
