/*
 * doInBackground reads and parses on the worker thread, and onPostExecute passes its result, null
 * included, to the callback on the main thread. Only paths[0] is read, so each execute call
 * handles one file.
 */
package com.calrero.lgudjtrbru;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of an audio file (its last 128 bytes: "TAG", title 30, artist 30, album 30,
 * year 4) off the main thread, and answers its TrackInfo, or null when the file has no tag.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
	private static final int TAG_SIZE = 128;

	private final ResultCallback callback;

	TrackInfoTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		byte[] tag = new byte[TAG_SIZE];
		try (RandomAccessFile file = new RandomAccessFile(paths[0], "r")) {
			// A file shorter than a tag returns null here, before the seek offset could go
			// negative.
			if (file.length() < TAG_SIZE) {
				return null;
			}
			file.seek(file.length() - TAG_SIZE);
			file.readFully(tag);
		} catch (IOException e) {
			return null;
		}
		if (!"TAG".equals(field(tag, 0, 3))) {
			return null;
		}
		// The offsets follow the layout: 3 marker bytes plus a 30-byte title put the artist at 33,
		// the album at 63 and the year at 93. The title is skipped.
		return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
	}

	private static String field(byte[] tag, int offset, int length) {
		// NUL padding becomes spaces so that trim strips it; a field made only of padding yields
		// an empty string.
		return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onResult(trackInfo);
	}
}
