/*
 * Sends GET and URL-encoded form POST requests with HttpURLConnection on a shared thread pool and
 * reports each result on the main thread. postHttpData builds the form body and getHttpData passes
 * none; request uses POST only when a body exists. A 2xx reply's body goes to
 * onHttpClientFinished; any other status, or an IOException, goes to onHttpClientFailed with a
 * reason.
 */
package com.dranenix.dreamapp_android.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the shop's server. Requests run in the background; the callback comes on the main thread.
 */
public class HttpClient {

	/**
	 * Static, so every HttpClient shares it; a cached pool starts threads as needed, so requests
	 * run in parallel and their callbacks may arrive in any order.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public interface HttpClientCallback {
		public void onHttpClientFinished(String httpData);
		public void onHttpClientFailed(String reason);
	}

	public HttpClient(Context context) {
	}

	// Sends the pairs as a UTF-8 form POST.
	public void postHttpData(String url, HttpClientCallback callback, List<NameValuePair> nameValuePairs) {
		// Example: pairs (q, "a b") and (x, null) give "q=a+b&x=", since URLEncoder writes spaces
		// as + and a null value is sent empty.
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = pair.getValue() == null ? "" : pair.getValue();
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException, and every Java platform must support
			// UTF-8.
			e.printStackTrace();
		}
		// An empty pair list still gives "" and not null, so the request is still a POST, with an
		// empty body.
		request(url, form.toString(), callback);
	}

	public void getHttpData(String url, HttpClientCallback callback) {
		// A null form is what makes request use GET.
		request(url, null, callback);
	}

	public JSONObject parseJSONObject(String httpData) throws JSONException {
		return new JSONObject(httpData);
	}

	private void request(final String url, final String form, final HttpClientCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				String reason = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (form != null) {
						connection.setRequestMethod("POST");
						// setDoOutput lets getOutputStream be used to write the body.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(form.getBytes("UTF-8"));
						out.close();
					}
					// getResponseCode sends the request if it has not gone yet; an unreachable
					// host throws here, for example a ConnectException.
					int code = connection.getResponseCode();
					if (code >= 200 && code < 300) {
						body = read(connection.getInputStream());
					} else {
						// Example: a 404 reply gives the reason "HTTP 404 Not Found".
						reason = "HTTP " + code + " " + connection.getResponseMessage();
					}
					connection.disconnect();
				} catch (IOException e) {
					// toString gives the exception's class name followed by its message, such as
					// "java.net.ConnectException: ...".
					reason = e.toString();
				}
				final String finalBody = body;
				final String finalReason = reason;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The outcome depends on reason alone; a successful but empty reply
						// reaches onHttpClientFinished as "".
						if (finalReason == null) {
							callback.onHttpClientFinished(finalBody);
						} else {
							callback.onHttpClientFailed(finalReason);
						}
					}
				});
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		// read returns -1 at the end of the stream; a result of 0 would also end the loop, but
		// read(byte[]) returns 0 only for an empty array.
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		// The bytes are decoded as UTF-8 whatever charset the server declares.
		return buffer.toString("UTF-8");
	}
}
