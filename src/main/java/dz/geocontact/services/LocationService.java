/*
 * Holds a network check used by the services.
 */
package dz.geocontact.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Location and network helpers of the services.
 */
public class LocationService {

	public static class Utility {

		/**
		 * True only when an active network exists and reports itself connected.
		 */
		public static boolean isNetworkAvailable(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		}
	}
}
