/*
 * Immutable holder for the artist, album and year that TrackInfoTask trims out of an ID3v1 tag.
 */
package com.calrero.lgudjtrbru;

/**
 * What a file's ID3v1 tag says of its track.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
