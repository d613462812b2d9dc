package dz.geocontact.sync.quest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands QuestSyncAdapter to the system (authority dz.geocontact.sync.quest, res/xml/sync_quest.xml).
 */
public class QuestSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new QuestSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
