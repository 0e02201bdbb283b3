package cn.ixritia.mmi.hongta.util.httputil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The server's address and the one asynchronous client that talks to it.
 */
public class HongtaAsyncHttpClient {

	/** The setting that names the server; by default the replacement server on this machine. */
	public static final String BASE_URL_PROPERTY = "hongta.baseUrl";

	/**
	 * Read once when the class loads; setting the property later has no effect.
	 */
	private static final String BASE_URL = System.getProperty(BASE_URL_PROPERTY,
			"http://127.0.0.1:8765");

	/**
	 * One client shared by every request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static String getAbsoluteUrl(String path) {
		// The path must begin with '/', since no separator is added.
		return BASE_URL + path;
	}

	public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(getAbsoluteUrl(path), params, handler);
	}

	public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(getAbsoluteUrl(path), params, handler);
	}
}
