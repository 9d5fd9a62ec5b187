/*
 * Declares the callback that AudioCacheMap.setStatus calls with the uri and its new state.
 */
package com.calrero.lgudjtrbru;

/**
 * Listens to the audio cache; StatusListener hears each change of an entry's state.
 */
public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String fileUri, CacheItem.CacheState newState);
	}
}
