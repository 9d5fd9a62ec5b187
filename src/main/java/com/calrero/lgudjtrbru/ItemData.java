/*
 * Immutable pair that RemoteInfoTask builds from the seventh and sixth fields of the status body.
 */
package com.calrero.lgudjtrbru;

/**
 * What a stream's SHOUTcast status page says: the song it plays now and its bitrate in kbps.
 */
final class ItemData {
	final String songTitle;
	final int bitrate;

	ItemData(String songTitle, int bitrate) {
		this.songTitle = songTitle;
		this.bitrate = bitrate;
	}
}
