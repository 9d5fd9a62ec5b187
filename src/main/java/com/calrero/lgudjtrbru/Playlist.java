/*
 * Value type for a playlist, plus two helpers that fill a private instance and hand out copies of
 * it. PlaylistLoader reads or writes the binary file format, and the Playlist(loader, context)
 * constructor copies the loaded result; PlaylistBuilder collects tracks from parallel arrays, and
 * build returns a copy. Because copies go through the private copy constructor, later changes to a
 * helper's instance don't reach a playlist already handed out, though the AudioItem objects
 * themselves are shared.
 */
package com.calrero.lgudjtrbru;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. PlaylistLoader reads and writes it as a file,
 * PlaylistBuilder makes it from the track arrays.
 */
public class Playlist {
	String id = "";
	String title = "";
	String description = "";
	String imageName = "";
	String artist = "";
	String extras = "";
	final List<AudioItem> items = new ArrayList<>();

	private Playlist() {
	}

	Playlist(PlaylistLoader loader, Context context) {
		// The context is not used; only the loader's playlist is copied.
		this(loader.playlist);
	}

	private Playlist(Playlist from) {
		id = from.id;
		title = from.title;
		description = from.description;
		imageName = from.imageName;
		artist = from.artist;
		extras = from.extras;
		// Shallow copy: the list is new but holds the same AudioItem objects.
		items.addAll(from.items);
	}

	/**
	 * Reads a playlist file and writes one: the saved time first, then the playlist's fields and its
	 * tracks, all with Data streams.
	 */
	static class PlaylistLoader {
		enum LoaderState { READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

		volatile LoaderState state;
		/**
		 * write sets it to the current time and load reads it back first; load does not judge
		 * whether the file is stale.
		 */
		long savedAtMillis;
		private final Playlist playlist;

		PlaylistLoader() {
			playlist = new Playlist();
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException and a bad one IOException, both ending FAILED.
		 * Setting state to CANCELLED while it reads stops it there.
		 */
		void load(Context context, String file) throws IOException {
			state = LoaderState.READING;
			// The stream closes on every exit, including the cancelled return inside the loop.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
				savedAtMillis = in.readLong();
				playlist.id = in.readUTF();
				playlist.title = in.readUTF();
				playlist.description = in.readUTF();
				playlist.imageName = in.readUTF();
				playlist.artist = in.readUTF();
				playlist.extras = in.readUTF();
				for (int count = in.readInt(); count > 0; count--) {
					// Checked before each track, so a cancel leaves the state CANCELLED and keeps
					// the tracks read so far in the playlist.
					if (isCancelled()) {
						return;
					}
					// Arguments are evaluated left to right, so the four strings are read in the
					// order write writes them: file name, title, description, type.
					playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = LoaderState.READ;
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The caller owns and closes the stream; the field order here must match load.
		 */
		void write(DataOutputStream out) throws IOException {
			savedAtMillis = System.currentTimeMillis();
			out.writeLong(savedAtMillis);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.title);
			out.writeUTF(playlist.description);
			out.writeUTF(playlist.imageName);
			out.writeUTF(playlist.artist);
			out.writeUTF(playlist.extras);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				out.writeUTF(item.fileName);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}
	}

	/**
	 * Makes a playlist from its id and title, the fields set on it and the tracks added from the four
	 * parallel arrays; cancel() stops it.
	 */
	static class PlaylistBuilder {
		enum BuilderState { PENDING, RUNNING, BUILT, CANCELLED }

		volatile BuilderState state = BuilderState.PENDING;
		String description = "";
		String imageName = "";
		String artist = "";
		String extras = "";
		private final Playlist playlist = new Playlist();

		PlaylistBuilder(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			// All four arrays must be at least as long as files, or an
			// ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * A cancelled builder still returns a playlist with the tracks added so far; only the
		 * state stays CANCELLED.
		 */
		Playlist build() {
			if (!isCancelled()) {
				state = BuilderState.BUILT;
			}
			playlist.description = description;
			playlist.imageName = imageName;
			playlist.artist = artist;
			playlist.extras = extras;
			return new Playlist(playlist);
		}

		void cancel() {
			state = BuilderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}
}
