/*
 * Tracks the device by GPS while the service is started. onStartCommand registers the service
 * itself as the location listener. Each fix first goes to SaveGPXService.addPoint; then, only
 * while GeoContactUtil reports a connection, it is posted to the server as JSON holding latitude,
 * longitude, speed, accuracy and fix time. onDestroy removes the listener again, and onBind
 * returns null, so the service is only started through startTrackingService.
 */
package dz.geocontact.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

/**
 * Follows the device's location, keeps each fix in the day's GPX track and posts it to the server.
 */
public class TrackingService extends Service implements LocationListener {

	/**
	 * Minimum time between updates (60 × 1000 ms) and minimum movement (20 metres), both passed to
	 * requestLocationUpdates.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 20;

	public static void startTrackingService(Context context) {
		context.startService(new Intent(context, TrackingService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		} catch (SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// onStartCommand and registers for updates again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The point is stored before the connection check, so the GPX track also covers offline
		// stretches.
		SaveGPXService.addPoint(location);
		if (!GeoContactUtil.isConnected()) {
			return;
		}
		JSONObject track = new JSONObject();
		try {
			track.put("latitude", location.getLatitude());
			track.put("longitude", location.getLongitude());
			track.put("speed", location.getSpeed());
			track.put("accuracy", location.getAccuracy());
			track.put("date", location.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With a body, JsonObjectRequest sends a POST. Both listeners are null, so the answer and
		// any error are dropped.
		GeoContactUtil.addToRequestQueue(new JsonObjectRequest(ConstantsUtil.postTrack(), track, null, null));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
