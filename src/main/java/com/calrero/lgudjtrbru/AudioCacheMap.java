/*
 * Holds one cache file's entries keyed by uri in a ConcurrentHashMap, so the UI and worker threads
 * can read and write them without locking. Getters never create entries and return defaults for
 * unknown or null uris, while setters create an entry on first use. read and write share one field
 * order (a count, then uri, path, state name, cached flag and progress for each entry), so a
 * change to one must be mirrored in the other. mergeFrom copies another map's entries over these
 * ones and deletes the files that replaced entries pointed to.
 */
package com.calrero.lgudjtrbru;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by uri. Setting an entry creates it; status changes are told to
 * statusListener, and files that a merge leaves behind are deleted and reported to listener. The
 * workers read and write it as a file.
 */
public class AudioCacheMap {

	interface CacheMapListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/**
	 * Shared map with no listener; anything set on it is seen by every user of EMPTY.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Copied into a local before use, since another thread may set it to null between the check
	 * and the call.
	 */
	volatile CacheMapListener listener;
	volatile AudioCacheListener.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(CacheMapListener listener) {
		this.listener = listener;
	}

	private CacheItem find(String uri) {
		// ConcurrentHashMap rejects null keys, so a null uri is treated as absent instead of
		// throwing.
		return (uri != null) ? items.get(uri) : null;
	}

	private CacheItem entry(String uri) {
		// computeIfAbsent creates at most one entry per uri, even with concurrent setters; a null
		// uri throws NullPointerException here.
		return items.computeIfAbsent(uri, key -> new CacheItem());
	}

	CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		// For an unknown uri this returns a fresh default item (empty path, READY, not cached,
		// progress 0) that is not stored.
		return (item != null) ? item : CacheItem.empty();
	}

	boolean hasEntry(String uri) {
		return find(uri) != null;
	}

	boolean isCached(String uri) {
		CacheItem item = find(uri);
		return (item != null) && item.cached;
	}

	String getFilePath(String uri) {
		CacheItem item = find(uri);
		// An empty string, not null, for an unknown uri.
		return (item != null) ? item.path : "";
	}

	void setFilePath(String uri, String path) {
		entry(uri).path = path;
	}

	void setFlag(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	void setStatus(String uri, CacheItem.CacheState state) {
		entry(uri).state = state;
		// The listener runs on the caller's thread, after the state is stored.
		AudioCacheListener.StatusListener statusListener = this.statusListener;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calrero.lgudjtrbru/files/audio").getPath();
	}

	/**
	 * A file in getDirectory() named after the uri, so that distinct uris get distinct files.
	 */
	String generateFileName(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		// Name-based (MD5, version 3) UUID of the uri's UTF-8 bytes, so the same uri always maps
		// to the same name. Example: a uri ending in "song.mp3" gives the UUID, a dash, then
		// "song.mp3"; a uri with no path segment gives just the UUID.
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getDirectory(), (segment != null) ? name + "-" + segment : name).getPath();
	}

	/**
	 * The other map's entries win. A replaced entry's file that stays behind at another path is
	 * deleted, and the result is reported to listener.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> otherEntry : other.items.entrySet()) {
			final String uri = otherEntry.getKey();
			// The other map's CacheItem object itself is stored, so both maps share it afterwards.
			CacheItem replaced = items.put(uri, otherEntry.getValue());
			// A file is deleted only when the old entry had a path, the new entry points elsewhere
			// and the old file still exists; equal paths keep the file.
			if ((replaced != null) && !replaced.path.isEmpty() && !replaced.path.equals(otherEntry.getValue().path)
				&& new File(replaced.path).exists()) {
				final String path = replaced.path;
				// Deleted on an AsyncTask; the result reaches listener later, in onPostExecute, if
				// a listener is set by then.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean deleted) {
						CacheMapListener listener = AudioCacheMap.this.listener;
						if (listener != null) {
							listener.onDeleteResult(uri, path, deleted);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Reads the map saved in the app's file of that name; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less reads no entries and yields an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String uri = in.readUTF();
				item.path = in.readUTF();
				// valueOf throws IllegalArgumentException for an unknown state name, and that is
				// not an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Copied first, so the count written matches the entries written even if another
			// thread changes items meanwhile.
			Map<String, CacheItem> snapshot = new HashMap<>(items);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
			}
		}
	}
}
