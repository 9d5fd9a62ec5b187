/*
 * Base worker that writes a registered AudioCacheMap to app-private storage and announces the
 * outcome. AudioCacheUpdater reuses save and the broadcast prefix through the constructor that
 * takes a name. answer is shared by all the cache workers: it echoes the starting intent's extras
 * back in a local broadcast.
 */
package com.calrero.lgudjtrbru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the cache file of that name.
 * Started with startForegroundService, it runs in the foreground. Answers SAVED, ERROR or
 * CANCELLED, each carrying the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 1;

	private final String broadcastPrefix;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
		// Example: the name "AudioCacheUpdater" gives actions such as
		// com.example.lgudjtrbru.AudioCacheUpdater.broadcast.SAVED.
		broadcastPrefix = "com.example.lgudjtrbru." + name + ".broadcast.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
		save(intent, filename, AudioCacheService.getCacheMap(filename));
	}

	/**
	 * Writes the map to the named file in the foreground and answers with the result.
	 */
	final void save(Intent intent, String filename, AudioCacheMap map) {
		// startForeground comes before any early exit, so a service started with
		// startForegroundService enters the foreground even when it only answers CANCELLED or
		// ERROR.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		// A null map, meaning nothing is registered under the name, ends as ERROR without writing.
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		answer(this, broadcastPrefix + result, intent);
	}

	/**
	 * Answers a worker's start with a local broadcast that carries the extras it was started with.
	 */
	static void answer(Context worker, String action, Intent started) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(started);
		LocalBroadcastManager.getInstance(worker).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
