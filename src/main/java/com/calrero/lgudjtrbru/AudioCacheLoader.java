/*
 * Handles one intent at a time on the IntentService worker thread: it reads the named cache file,
 * then either hands the map to AudioCacheService or reports the cancellation. The outcome goes out
 * through AudioCacheSaver.answer.
 */
package com.calrero.lgudjtrbru;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers its map with AudioCacheService under that
 * name. Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each carrying the extras it was started
 * with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy and checked only after the read, so a load that is cut short still reads
	 * the whole file but doesn't register its map.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.answer(this, "com.example.lgudjtrbru.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
