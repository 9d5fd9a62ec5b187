/*
 * Callback that TrackInfoTask calls on the main thread with its parsed tag, or with null.
 */
package com.calrero.lgudjtrbru;

/**
 * Hears the track info that TrackInfoTask read, or null when the file has none.
 */
interface ResultCallback {
	void onResult(TrackInfo trackInfo);
}
