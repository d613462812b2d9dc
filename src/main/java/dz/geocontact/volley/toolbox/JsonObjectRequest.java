package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;

import org.json.JSONObject;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** Sends the given JSON object (if any) and parses the answer as a JSON object. */
public class JsonObjectRequest extends Request<JSONObject> {
	public JsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, body == null ? null : body.toString(), listener, errorListener);
	}

	/** GET without a body, POST with one. */
	public JsonObjectRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		this(body == null ? Method.GET : Method.POST, url, body, listener, errorListener);
	}

	@Override
	protected JSONObject parse(NetworkResponse response, String text) throws Exception {
		return new JSONObject(text);
	}
}
