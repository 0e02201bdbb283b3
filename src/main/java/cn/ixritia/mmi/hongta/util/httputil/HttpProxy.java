package cn.ixritia.mmi.hongta.util.httputil;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HttpProxy {

	/**
	 * 20000 ms for the connect and for each read, not for the whole call.
	 */
	private static final int TIMEOUT = 20000;

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		return conn;
	}

	/** Copies the stream to out and closes it. */
	private static void copy(InputStream input, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the input is closed; out is left to the caller.
			input.close();
		}
	}

	private static String read(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(input, out);
		// Read as UTF-8 whatever charset the server names.
		return out.toString("UTF-8");
	}

	/** POSTs with the parameters left in the query string, and returns the body. */
	public String httpPostContent(String url) throws IOException {
		return read(httpPostToInput(url));
	}

	/** GETs the url and returns the body. */
	public String urlConnectionReturnContent(String url) throws IOException {
		return read(open(url, "GET").getInputStream());
	}

	/** POSTs to the url and returns the body's stream. */
	public InputStream httpPostToInput(String url) throws IOException {
		// For an error status, getInputStream throws an IOException instead of returning the body.
		return open(url, "POST").getInputStream();
	}

	/** Writes the stream to the file and closes both. */
	public void saveInputStream(InputStream input, File file) throws IOException {
		// Creates or truncates the file. It is closed even when the copy fails.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(input, out);
		} finally {
			out.close();
		}
	}

	/** POSTs the parameters as a UTF-8 form and returns the body. */
	public String requestReturnContent(List<NameValuePair> params, String url) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			// '&' goes only between pairs.
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as empty.
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url, "POST");
		// Needed before a body can be written.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(form.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// Read only after the body has been sent and closed.
		return read(conn.getInputStream());
	}
}
