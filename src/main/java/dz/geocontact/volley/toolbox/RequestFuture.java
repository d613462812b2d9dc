/*
 * Lets a caller block on a request. It is passed as both listener and error listener; whichever
 * callback fires stores the result or error, marks the future done and wakes all waiters. get()
 * then returns the result or throws the error wrapped. setRequest must be called before cancel and
 * isCancelled can see the request.
 */
package dz.geocontact.volley.toolbox;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;

/** A listener to wait on: get() blocks until the answer or the error is delivered. */
public class RequestFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {
	private Request<?> mRequest;
	private boolean mDone;
	private T mResult;
	/**
	 * Stays 0 when an error carries no network response.
	 */
	private int mStatusCode;
	private VolleyError mError;

	public static <T> RequestFuture<T> newFuture() {
		return new RequestFuture<T>();
	}

	public void setRequest(Request<?> request) {
		mRequest = request;
	}

	/** The HTTP status of the delivered answer. */
	public synchronized int getStatusCode() {
		return mStatusCode;
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (mRequest == null || isDone()) {
			return false;
		}
		mRequest.cancel();
		return true;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		try {
			return get(0, null);
		} catch (TimeoutException e) {
			// get(0, null) waits without limit, so it can never time out.
			throw new AssertionError(e);
		}
	}

	@Override
	public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Deadline in wall-clock milliseconds: for example, get(5, SECONDS) called at time t waits
		// until t + 5000.
		long end = unit == null ? 0 : System.currentTimeMillis() + unit.toMillis(timeout);
		// Looping guards against spurious wakeups and re-checks the deadline after each wait.
		while (!mDone) {
			if (unit == null) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new TimeoutException();
				}
				wait(left);
			}
		}
		if (mError != null) {
			// The VolleyError becomes the cause of the ExecutionException.
			throw new ExecutionException(mError);
		}
		return mResult;
	}

	@Override
	public boolean isCancelled() {
		return mRequest != null && mRequest.isCanceled();
	}

	@Override
	public synchronized boolean isDone() {
		return mDone || isCancelled();
	}

	@Override
	public synchronized void onResponse(T response, int statusCode) {
		mResult = response;
		mStatusCode = statusCode;
		mDone = true;
		notifyAll();
	}

	@Override
	public synchronized void onErrorResponse(VolleyError error) {
		mError = error;
		if (error.networkResponse != null) {
			mStatusCode = error.networkResponse.statusCode;
		}
		mDone = true;
		notifyAll();
	}
}
