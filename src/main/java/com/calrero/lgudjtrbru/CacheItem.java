/*
 * Fields are volatile, so other threads see each write; a new item is READY, not cached, at
 * progress 0, with an empty path.
 */
package com.calrero.lgudjtrbru;

/**
 * One entry of the audio cache: where the file of a uri is stored, whether it is downloaded there,
 * its state and its download progress.
 */
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	volatile String path = "";
	volatile boolean cached;
	volatile CacheState state = CacheState.READY;
	volatile int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
