package dz.geocontact.volley;

/** Callbacks of a request: the parsed answer with its HTTP status, or the error. */
public class Response {
	public interface Listener<T> {
		void onResponse(T response, int statusCode);
	}

	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}
}
