/*
 * On every bind, builds a new PaymentSyncAdapter on the application context rather than on the
 * service, and returns its binder to the sync framework.
 */
package dz.geocontact.logistics.sync.payment;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands PaymentSyncAdapter to the system (authority dz.geocontact.logistics.sync.payment, res/xml/sync_payment.xml).
 */
public class PaymentSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new PaymentSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
