/*
 * Immutable track record that Playlist.PlaylistLoader reads and writes; toString returns the
 * title, which is what list adapters display.
 */
package com.calrero.lgudjtrbru;

/**
 * One track of a playlist: where its audio is, what it is called, and whether it is a file or a
 * stream.
 */
public class AudioItem {
	final String fileName;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String fileName, String title, String description, String trackType) {
		this.fileName = fileName;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	@Override
	public String toString() {
		return title;
	}
}
