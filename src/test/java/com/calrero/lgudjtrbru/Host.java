package com.calrero.lgudjtrbru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests and the start, and no more: external storage is mounted as on
 * a device, the bound AudioCacheService hands its binder back, and the services and tasks that the
 * app started are run.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cache;
	private final PausedExecutorService tasks = new PausedExecutorService();

	Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Runs one started service as Android would: a new worker each time, the cache service kept. */
	@SuppressWarnings("unchecked")
	void run(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioCacheService.class.getName())) {
			// Robolectric lists the bind (no action) with the starts; only a start reaches onStartCommand.
			if (intent.getAction() != null) {
				cache.withIntent(intent).startCommand(0, 0);
			}
		} else {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			handle(Robolectric.buildService(type, intent).create().startCommand(0, 0).get());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets an IntentService's worker thread handle what it was given. */
	static void handle(Service service) {
		if (service instanceof IntentService) {
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
	}

	/** Runs the started services, the background tasks and the main looper until all is done. */
	void settle() throws ClassNotFoundException {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = tasks.runAll() > 0;
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
				run(intent);
				busy = true;
			}
		}
	}
}
