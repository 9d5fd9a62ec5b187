/*
 * Takes the map registered for AUDIO_CACHE_FILENAME; failing that it reads the file, and if no
 * file exists it starts an empty map. It then marks KEY as downloaded at PATH and writes the map
 * back through the inherited save.
 */
package com.calrero.lgudjtrbru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), when that file is not the current one. Answers SAVED, ERROR
 * or CANCELLED with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.lgudjtrbru.extra.KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			if (map == null) {
				map = AudioCacheMap.read(this, filename);
			}
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A read error leaves map null, so save answers ERROR without touching the file.
		if (map != null) {
			map.setFilePath(key, intent.getStringExtra("com.example.lgudjtrbru.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		}
		save(intent, filename, map);
	}
}
