package dz.geocontact.sync.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands CalendarSyncAdapter to the system (authority dz.geocontact.sync.cal, res/xml/sync_calendar.xml).
 */
public class CalendarSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new CalendarSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
