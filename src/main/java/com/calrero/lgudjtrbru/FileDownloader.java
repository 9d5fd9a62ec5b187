/*
 * Runs one download per intent on the IntentService worker: it opens the connection, checks the
 * status and content type, streams the body to the target file and broadcasts each stage with the
 * starting intent's extras. Progress intents are copies of the starting intent with the byte
 * counts added, sent at most once every half second. Setting cancelled in onDestroy stops the copy
 * loop after the current buffer.
 */
package com.calrero.lgudjtrbru;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, asking for ACCEPT_HEADER and refusing the
 * types listed in UNACCEPTABLE_MIME_TYPES. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, each carrying the extras it was
 * started with.
 */
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		HttpURLConnection connection = null;
		try {
			// A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
			// ends as ERROR.
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.example.lgudjtrbru.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.lgudjtrbru.extra.UNACCEPTABLE_MIME_TYPES");
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
			} else if ((type != null) && (unacceptable != null)
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(intent, "Unacceptable content type " + type);
			} else {
				broadcast("DOWNLOADING", intent);
				// -1 when the server sends no length, and TOTAL_BYTES then carries -1.
				long total = connection.getContentLengthLong();
				long done = 0;
				// Starting at 0 means the first buffer always sends a PROGRESS broadcast.
				long lastProgress = 0;
				try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(intent.getStringExtra("com.example.lgudjtrbru.extra.TO_PATH"))) {
					byte[] buffer = new byte[8192];
					// The loop ends at the end of the stream (read returns -1) or once cancelled
					// is set, after the current buffer has been written.
					for (int read = in.read(buffer); (read >= 0) && !cancelled; read = in.read(buffer)) {
						out.write(buffer, 0, read);
						done += read;
						long now = System.currentTimeMillis();
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
							lastProgress = now;
							Intent progress = new Intent(intent);
							progress.putExtra("com.example.lgudjtrbru.extra.PROGRESS_BYTES", done);
							progress.putExtra("com.example.lgudjtrbru.extra.TOTAL_BYTES", total);
							broadcast("PROGRESS", progress);
						}
					}
				}
				// Sent after the streams close, so the file is complete on disk when DOWNLOADED is
				// received.
				broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// Errors while copying also end here, after DOWNLOADING and any PROGRESS broadcasts
			// were sent.
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent intent, String message) {
		Intent error = new Intent(intent);
		error.putExtra("com.example.lgudjtrbru.extra.ERROR_MESSAGE", message);
		broadcast("ERROR", error);
	}

	private void broadcast(String result, Intent extras) {
		AudioCacheSaver.answer(this, "com.example.lgudjtrbru.FileDownloader.broadcast." + result, extras);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
