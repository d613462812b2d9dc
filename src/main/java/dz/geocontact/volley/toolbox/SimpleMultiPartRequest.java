/*
 * Builds a multipart/form-data POST in memory. addFile and addMultipartParam queue parts in call
 * order, and getBody writes them between boundary lines when the request is sent, reading each
 * file only at that moment.
 */
package dz.geocontact.volley.toolbox;

import com.android.volley.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dz.geocontact.volley.Request;
import dz.geocontact.volley.Response;

/** A multipart/form-data POST of files and text parts; the answer is text. */
public class SimpleMultiPartRequest extends Request<String> {
	/**
	 * A new random boundary for each request, so it is unlikely to appear inside any part's
	 * content.
	 */
	private final String mBoundary = "----" + UUID.randomUUID();
	private final List<String[]> mParts = new ArrayList<String[]>();

	public SimpleMultiPartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, null, listener, errorListener);
		setShouldCache(false);
	}

	public void addFile(String name, String filePath) {
		// A null content type marks a file part, and the third element is then a path; otherwise
		// it holds the text value.
		mParts.add(new String[] { name, null, filePath });
	}

	public void addMultipartParam(String name, String contentType, String value) {
		mParts.add(new String[] { name, contentType, value });
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + mBoundary;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (String[] part : mParts) {
				boolean file = part[1] == null;
				// For example, addFile("photo", "/x/a.jpg") heads its part with filename="a.jpg"
				// and type application/octet-stream.
				String head = "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\""
						+ (file ? "; filename=\"" + new File(part[2]).getName() + "\"\r\nContent-Type: application/octet-stream"
								: "\r\nContent-Type: " + part[1] + "; charset=utf-8") + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.UTF_8));
				// Each file is read whole into memory. A missing file throws IOException, which is
				// rethrown as IllegalStateException.
				out.write(file ? Files.readAllBytes(new File(part[2]).toPath()) : part[2].getBytes(StandardCharsets.UTF_8));
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// Closing delimiter after the last part, e.g. "------<uuid>--".
			out.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	@Override
	protected String parse(NetworkResponse response, String text) {
		return text;
	}
}
