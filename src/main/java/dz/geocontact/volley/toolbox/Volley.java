package dz.geocontact.volley.toolbox;

import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import dz.geocontact.volley.RequestQueue;

public class Volley {
	/** A started queue over HttpURLConnection, caching in the app's cache dir. */
	public static RequestQueue newRequestQueue(Context context) {
		// Each call builds a separate queue with its own cache and threads.
		File cacheDir = new File(context.getCacheDir(), "volley");
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
		// start() launches the cache and network dispatcher threads; no request runs before this.
		queue.start();
		return queue;
	}
}
