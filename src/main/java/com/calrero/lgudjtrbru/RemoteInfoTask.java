/*
 * Fetches the status page in doInBackground and leaves bodyText and state in fields, which
 * onPostExecute then reads on the main thread to pick the callback. A non-null ItemData means
 * success; null means onError gets the state that was set on the way out.
 */
package com.calrero.lgudjtrbru;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host and port) of a stream off the
 * main thread. Its body is "listeners,status,peak,max,unique,bitrate,song title"; the song title
 * and bitrate come back as ItemData. Errors come back with a state: -1 the body is not in that
 * format, -2 no connection (no body), -3 the HTTP status is not 200.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, ItemData> {

	interface Callback {
		void onItemData(ItemData data);

		void onError(String bodyText, int state);
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final Callback callback;
	private String bodyText;
	private int state;

	RemoteInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ItemData doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast servers send the page, not the stream, to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
			int code = connection.getResponseCode();
			// On a non-200 answer the error body is read so that it can go to onError with state
			// -3; getErrorStream may be null, which gives an empty body.
			InputStream in = (code == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			bodyText = (in != null) ? read(in) : "";
			if (code != HttpURLConnection.HTTP_OK) {
				state = -3;
				return null;
			}
		} catch (IOException e) {
			// Connection or read failures, timeouts included, end here; bodyText stays null, so
			// onError gets null.
			state = -2;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Set before parsing, so every format failure below returns with state -1.
		state = -1;
		int start = bodyText.indexOf("<body>");
		int end = bodyText.indexOf("</body>");
		if ((start < 0) || (end < start)) {
			return null;
		}
		// The limit of 7 keeps any commas in the song title inside the last field. Example:
		// "<body>12,1,30,100,10,128,Artist - Song, Live</body>" gives bitrate 128 and the title
		// "Artist - Song, Live".
		String[] fields = bodyText.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new ItemData(fields[6], Integer.parseInt(fields[5].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream body = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count = body.read(buffer); count >= 0; count = body.read(buffer)) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8, whatever charset the server names.
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	@Override
	protected void onPostExecute(ItemData data) {
		if (data != null) {
			callback.onItemData(data);
		} else {
			callback.onError(bodyText, state);
		}
	}
}
