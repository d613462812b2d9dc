package dz.geocontact.volley;

/** A failed request, as handed to Response.ErrorListener. */
public class VolleyError extends com.android.volley.VolleyError {
	public VolleyError(com.android.volley.VolleyError cause) {
		super(cause.networkResponse);
		initCause(cause);
	}
}
