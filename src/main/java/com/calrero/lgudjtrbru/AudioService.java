/*
 * Both calls replace one volatile reference, so a reader on any thread sees the last playlist set.
 */
package com.calrero.lgudjtrbru;

/**
 * The player's side of the playlist manager: it keeps the playlist that the player plays.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
