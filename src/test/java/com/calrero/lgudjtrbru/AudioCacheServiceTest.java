/*
 * Tests of AudioCacheService and the workers it starts. The service is the one in Host's
 * ServiceController. A loopback HttpServer answers /a.mp3 with seven audio bytes and /page with
 * HTML, and the local broadcasts of the cache, updater and downloader actions are collected.
 * heard() reduces them to the last segment of their action and empties the list, so each assertion
 * sees only what happened since the previous call. Most tests first make a named cache file
 * current through makeCurrent, so the broadcasts of that load don't mix in.
 */
package com.calrero.lgudjtrbru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These prefixes are written out here and must equal the action and extra strings the service
	 * sends.
	 */
	private static final String BROADCAST = "com.example.lgudjtrbru.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.lgudjtrbru.extra.";
	/**
	 * Served as audio/mpeg; the download test compares both the cached file and TOTAL_BYTES
	 * against it.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 0, 1, 2, 3};

	private Host host;
	private AudioCacheService service;
	private HttpServer server;
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		service = host.cache.get();
		server = Host.server();
		Host.answer(server, "/a.mp3", 200, "audio/mpeg", AUDIO);
		Host.answer(server, "/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		heard = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
			BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED",
			BROADCAST + "STATUS_CHANGE", "com.example.lgudjtrbru.AudioCacheUpdater.broadcast.SAVED");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The broadcasts heard since the last call, by the last part of their action. */
	private List<String> heard() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : heard) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		heard.clear();
		return actions;
	}

	private void makeCurrent(String filename) throws Exception {
		// Settling lets the load of the new current file finish, and clearing heard drops its
		// broadcasts, which are an ERROR when the file does not exist yet.
		service.setCurrentFile(filename, false);
		host.settle();
		heard.clear();
	}

	@Test
	public void downloadFetchesTheFileOnceAndAutoplays() throws Exception {
		makeCurrent("downloads");
		List<Intent> progress = host.listen("com.example.lgudjtrbru.FileDownloader.broadcast.PROGRESS");
		String uri = Host.url(server, "/a.mp3");
		// The immutable PendingIntent is the autoplay hook; its "play" broadcast must be the first
		// app broadcast once the download ends.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// download answers true when it takes the request; the work itself runs only in the settle
		// that follows.
		assertTrue(service.download(uri, false, true, play));
		host.settle();

		// QUEUED, DOWNLOADING and DOWNLOADED, then the cache file is saved as the last download ends.
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), heard());
		assertTrue(service.isCachedFile(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertEquals(AUDIO.length, progress.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));

		// A second request for the same URI finds it cached: one status change and
		// ALREADY_IN_CACHE, no new fetch, and the service leaves the foreground.
		assertTrue(service.queueDownload(uri));
		host.settle();
		assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), heard());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlOrHttpErrorAnswersEndInError() throws Exception {
		makeCurrent("errors");
		// Both an HTML content type and a 404 end the same way: two status changes, ERROR, then
		// the map is saved, and the item stays in ERROR and uncached.
		for (String path : new String[] {"/page", "/missing"}) {
			String uri = Host.url(server, path);
			service.queueDownload(uri);
			host.settle();
			assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "ERROR", "SAVED"), heard());
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			assertFalse(service.isCachedFile(uri));
		}
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysWhyNot() throws Exception {
		makeCurrent("deletes");
		File cached = new File(host.app.getCacheDir(), "cached.mp3");
		// A directory with a child in it makes the second delete fail, so the test gets both
		// outcomes.
		File undeletable = new File(host.app.getCacheDir(), "folder");
		Files.write(cached.toPath(), AUDIO);
		assertTrue(new File(undeletable, "inside").mkdirs());
		for (File file : new File[] {cached, undeletable}) {
			service.cacheMap.setFilePath(file.getName(), file.getPath());
			service.setFlag(file.getName(), true);
			assertTrue(service.deleteCache(file.getName()));
		}
		host.settle();

		// heard.get(2) is read before heard() clears the list: it is the ERROR broadcast, and its
		// message names the path that stayed.
		assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
			heard.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(List.of("STATUS_CHANGE", "DELETED", "ERROR"), heard());
		assertFalse(cached.exists());
		assertFalse(service.isCachedFile("cached.mp3"));
		assertTrue(service.isCachedFile("folder"));
	}

	@Test
	public void savedCacheFileLoadsIntoAFreshService() throws Exception {
		service.setCurrentFile("saved", false);
		host.settle();
		// The first setCurrentFile of a name that has no file yet answers ERROR.
		assertEquals(List.of("ERROR"), heard()); // not found yet
		service.setFlag("song", true);
		service.cacheMap.setFilePath("song", "/audio/song.mp3");
		service.setStatus("song", CacheItem.CacheState.DOWNLOADED);
		// ONLY_IF_CHANGED still saves here because setStatus changed the map, and the
		// STATUS_CHANGE is that setStatus call's broadcast.
		host.run(new Intent("com.example.lgudjtrbru.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
			.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(List.of("STATUS_CHANGE", "SAVED"), heard());

		// Destroying the service and putting null for "saved" in the shared store make the new
		// service read the file from storage.
		host.cache.destroy();
		AudioCacheService.putCacheMap("saved", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCurrentFile("saved", true);
		host.settle();
		assertEquals(List.of("LOADED"), heard());
		assertTrue(fresh.isCachedFile("song"));
		assertEquals("/audio/song.mp3", fresh.getCachePath("song"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem("song").state);

		// A load of a file that is not the current one answers, and may be asked for again.
		new AudioCacheMap(null).write(host.app, "other");
		// "saved" stays current while "other" is loaded twice; each load broadcasts LOADED, so a
		// repeated load is answered again.
		for (int load = 0; load < 2; load++) {
			fresh.onStartCommand(new Intent("com.example.lgudjtrbru.AudioCache.action.LOAD_CACHE")
				.putExtra(EXTRA + "FILENAME", "other"), 0, 0);
			host.settle();
			assertEquals(List.of("LOADED"), heard());
		}
	}

	@Test
	public void mergeFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
		File kept = new File(host.app.getCacheDir(), "kept.mp3");
		File replaced = new File(host.app.getCacheDir(), "replaced.mp3");
		Files.write(kept.toPath(), AUDIO);
		Files.write(replaced.toPath(), AUDIO);
		// "both" sits in both maps with different paths, and "other only" only in the file being
		// merged.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setFilePath("both", replaced.getPath());
		other.setFilePath("other only", "/audio/other.mp3");
		other.setFlag("other only", true);
		other.write(host.app, "other");
		makeCurrent("current");
		service.cacheMap.setFilePath("both", kept.getPath());

		// AudioCacheLoader runs directly with MERGE_AND_DELETE, so after merging it removes the
		// "other" file and it reads as not found.
		host.run(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.settle();

		// The current map's entries win over the loaded file's; the file the loser leaves behind goes.
		assertEquals(List.of("LOADED", "DELETED"), heard());
		assertEquals(kept.getPath(), service.getCachePath("both"));
		assertFalse(replaced.exists());
		assertTrue(service.isCachedFile("other only"));
		assertFalse(host.app.getFileStreamPath("other").exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "other"));
		// The shared store holds the service's merged map under "current".
		assertEquals(service.cacheMap, AudioCacheService.getCacheMap("current"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		makeCurrent("first");
		String uri = Host.url(server, "/a.mp3");
		service.queueDownload(uri);
		// The started download intent is taken before the switch, so when it runs "second" is
		// current but the download belongs to "first".
		Intent download = shadowOf(host.app).getNextStartedService();
		makeCurrent("second");

		host.run(download);
		host.settle();

		// The updater records it in "first" (SAVED), then the service reports DOWNLOADED and saves.
		assertEquals(List.of("STATUS_CHANGE", "SAVED", "DOWNLOADED", "SAVED"), heard());
		// The download lands in the "first" file on storage, not in the current map.
		assertFalse(service.isDownloaded(uri));
		assertTrue(AudioCacheMap.read(host.app, "first").isCached(uri));
	}

	@Test
	public void setStatusBroadcastsTheChange() throws Exception {
		service.setStatus("song", CacheItem.CacheState.QUEUED);
		host.settle();
		assertEquals("QUEUED", heard.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("song", heard.get(0).getStringExtra(EXTRA + "FILE"));
		// Setting a status adds the entry, and isDownloaded already answers true for QUEUED.
		assertTrue(service.isDownloaded("song"));
	}
}
