/*
 * Runs a GET whose parse step writes the raw answer bytes to the destination path on the network
 * thread; a failed write becomes a ParseError.
 */
package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;

import java.io.FileOutputStream;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** GETs a file and writes it to destPath; the listener gets destPath. */
public class DownloadRequest extends Request<String> {
	private final String mDestPath;

	public DownloadRequest(String url, String destPath, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, null, listener, errorListener);
		mDestPath = destPath;
		// Not cached, so file bytes stay out of the disk cache and every download goes to the
		// network.
		setShouldCache(false);
	}

	@Override
	protected String parse(NetworkResponse response, String text) throws Exception {
		// Replaces any file already at the path; the decoded text is ignored.
		try (FileOutputStream out = new FileOutputStream(mDestPath)) {
			out.write(response.data);
		}
		return mDestPath;
	}
}
