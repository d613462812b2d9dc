/*
 * Base of the app's requests: subclasses implement only parse, which receives the body already
 * decoded as text on the network thread. parseNetworkResponse records the HTTP status and turns
 * any exception from parse into a ParseError. deliverResponse then hands the value and that status
 * to the listener. Errors are wrapped in the app's VolleyError before they reach the error
 * listener.
 */
package dz.geocontact.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose listener gets the HTTP status with the answer, and which carries the headers
 * added to it and, when one is given, a JSON body.
 */
public abstract class Request<T> extends com.android.volley.Request<T> {
	private final Response.Listener<T> mListener;
	private final String mBody;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	/**
	 * Written on the network thread during parsing and read at delivery, so it holds the status of
	 * the answer just parsed.
	 */
	private int mStatusCode;

	protected Request(int method, String url, String body, Response.Listener<T> listener,
			final Response.ErrorListener errorListener) {
		// With a null error listener, failures are silently dropped.
		super(method, url, error -> {
			if (errorListener != null) {
				errorListener.onErrorResponse(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
			}
		});
		mListener = listener;
		mBody = body;
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	@Override
	public String getBodyContentType() {
		// Without a body, the base class's form-encoded content type applies, and getBody then
		// encodes getParams.
		return mBody == null ? super.getBodyContentType() : "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws com.android.volley.AuthFailureError {
		return mBody == null ? super.getBody() : mBody.getBytes(StandardCharsets.UTF_8);
	}

	/** Turns the answer's bytes into the delivered value; runs on the network thread. */
	protected abstract T parse(NetworkResponse response, String text) throws Exception;

	@Override
	protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response) {
		mStatusCode = response.statusCode;
		try {
			// Uses the charset named in the response headers, falling back to UTF-8.
			String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return com.android.volley.Response.success(parse(response, text), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return com.android.volley.Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response, mStatusCode);
		}
	}
}
