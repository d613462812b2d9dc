/*
 * A sticky service that checks the GPS provider on start and on each providers-changed broadcast.
 * When the state differs from the last one seen, it saves a GPSStatus row, posts every stored row
 * to the server, and opens GPSActivationActivity if the GPS is off. Rows stay in the table until
 * the server answers 200, so they are sent again on later changes.
 */
package dz.geocontact.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;

import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import dz.geocontact.activities.GPSActivationActivity;
import dz.geocontact.pro.database.GPSStatus;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

/**
 * Records every change of the GPS state as a GPSStatus row, sends the rows to the server and asks
 * the user to switch the GPS on when it goes off.
 */
public class GPSStatusService extends Service {

	/**
	 * Null until the first check, so the first check always saves a row.
	 */
	private Boolean enabled;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			check();
		}
	};

	public static void startGPSStatusService(Context context) {
		context.startService(new Intent(context, GPSStatusService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the whole life of the service and unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		check();
		// When the system recreates the service, enabled starts as null again, so the current
		// state is saved once more even if unchanged.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void check() {
		boolean on = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (enabled != null && enabled == on) {
			return;
		}
		enabled = on;
		GPSStatus status = new GPSStatus();
		status.enabled = on;
		status.date = new Date();
		status.save();
		send();
		if (!on) {
			// A service context has no task of its own, so the activity needs a new task.
			startActivity(new Intent(this, GPSActivationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** Sends the rows not sent yet; a row is deleted once the server has it. */
	private void send() {
		if (!GeoContactUtil.isConnected()) {
			return;
		}
		// Each call sends every stored row, including rows from earlier sends not yet
		// acknowledged.
		for (final GPSStatus status : new Select().from(GPSStatus.class).execute()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("status", status.enabled);
				obj.put("date", status.date.getTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With no error listener, a failed request just leaves its row for the next send.
			GeoContactUtil.addToRequestQueue(new JsonObjectRequest(ConstantsUtil.saveStatus(), obj,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response, int statusCode) {
							if (statusCode == 200) {
								status.delete();
							}
						}
					}, null));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
