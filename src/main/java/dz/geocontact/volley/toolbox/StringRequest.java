/*
 * Delivers the answer text unchanged. Since no JSON body is set, Request falls back to Volley's
 * own body and content type.
 */
package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** Answer as text; a POST sends getParams() form-encoded. */
public class StringRequest extends Request<String> {
	public StringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, null, listener, errorListener);
	}

	@Override
	protected String parse(NetworkResponse response, String text) {
		return text;
	}
}
