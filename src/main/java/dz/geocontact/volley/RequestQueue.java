package dz.geocontact.volley;

import com.android.volley.Cache;
import com.android.volley.Network;

/** The queue that runs requests on background threads and delivers them on the main looper. */
public class RequestQueue extends com.android.volley.RequestQueue {
	public RequestQueue(Cache cache, Network network) {
		super(cache, network);
	}
}
