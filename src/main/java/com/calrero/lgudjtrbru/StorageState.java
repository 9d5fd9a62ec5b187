/*
 * Reports whether external storage is mounted read-write; the read-only mounted state is a
 * distinct value, so it gives false.
 */
package com.calrero.lgudjtrbru;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be used.
 */
final class StorageState {

	private StorageState() {
	}

	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
