/*
 * Harness shared by every Robolectric test and by Start. The constructor resets the process-wide
 * statics, mounts storage, sends AsyncTasks to a paused executor and binds one created
 * AudioCacheService. run and settle then drive the work by hand: settle loops, idling the main
 * looper, draining the executor and running each started service, until a pass finds none of them
 * busy. listen, server, answer and url give tests local broadcasts to read and an HTTP server to
 * fetch from.
 */
package com.calrero.lgudjtrbru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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
	/**
	 * The executor is paused, so task bodies run only when settle calls runAll.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();

	Host() {
		// Each test starts as a new process would: no broadcast receivers, maps or playlists left over.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio527866_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This is set before the service and the activity exist, so every task they start lands in
		// tasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Registering the service's own binder makes the app's bindService return this same
		// instance, so the tests and the app share one AudioCacheService.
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
				// cache keeps its created instance, so starts reach the same service the app is
				// bound to.
				cache.withIntent(intent).startCommand(0, 0);
			}
		} else {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			// Any other service is built new, created and started with id 0, then its queued work
			// is run; it is never destroyed.
			handle(Robolectric.buildService(type, intent).create().startCommand(0, 0).get());
		}
		// Idling the main looper delivers what the service posted, such as its local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets an IntentService's worker thread handle what it was given. */
	static void handle(Service service) {
		if (service instanceof IntentService) {
			// mServiceLooper is IntentService's worker looper; idling it runs the intents queued
			// on it.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
	}

	/** Collects the local broadcasts of these actions as the app sends them. */
	List<Intent> listen(String... actions) {
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// With CATEGORY_DEFAULT in the filter, intents that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** An HTTP server on this machine: answer() tells it what to send. */
	static HttpServer server() throws IOException {
		// Port 0 picks a free port, and url reads back the port that was chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		return server;
	}

	static void answer(HttpServer server, String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// A positive length is sent as Content-Length, which the download test reads back as
			// TOTAL_BYTES; an empty body would be sent chunked instead.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	static String url(HttpServer server, String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/** Runs the started services, the background tasks and the main looper until all is done. */
	void settle() throws ClassNotFoundException {
		// Any pass that ran a task or a service sets busy, since either can post or start more
		// work; the loop ends after a pass that found nothing to run.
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
