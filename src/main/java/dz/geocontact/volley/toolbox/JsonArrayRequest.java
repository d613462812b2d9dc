/*
 * Parses the whole answer as a JSON array, using GET when there is no body and POST when there is
 * one.
 */
package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** Parses the answer as a JSON array; GET, or POST of a JSON object. */
public class JsonArrayRequest extends Request<JSONArray> {
	public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		// Shortcut for a GET without a body.
		this(url, null, listener, errorListener);
	}

	public JsonArrayRequest(String url, JSONObject body, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener) {
		super(body == null ? Method.GET : Method.POST, url, body == null ? null : body.toString(), listener, errorListener);
	}

	@Override
	protected JSONArray parse(NetworkResponse response, String text) throws Exception {
		// An answer that is not a JSON array throws JSONException, which Request delivers as a
		// ParseError.
		return new JSONArray(text);
	}
}
