/*
 * The method follows the body: null gives a GET, and any JSON object gives a POST of its text.
 * parse maps the decoded answer to clazz through Gson.
 */
package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** Posts a JSON object and reads the answer into clazz with the builder's Gson. */
public class GsonRequest<T> extends Request<T> {
	private final Class<T> mClazz;
	private final Gson mGson;

	public GsonRequest(String url, Class<T> clazz, GsonBuilder builder, JSONObject body,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(body == null ? Method.GET : Method.POST, url, body == null ? null : body.toString(), listener, errorListener);
		mClazz = clazz;
		// The Gson is built once here, so type adapters must be registered on the builder before
		// the request is constructed.
		mGson = builder.create();
	}

	@Override
	protected T parse(NetworkResponse response, String text) {
		return mGson.fromJson(text, mClazz);
	}
}
