/*
 * Robolectric tests of the Audio527866 activity. Host is created before the activity so that the
 * statics are reset and the cache service is bound. Each test taps a track or calls showTrackInfo,
 * then reads back the dialog, the toast or lastBadHtml. A loopback HttpServer answers the stream
 * lookups: each test answers /7.html before showing the stream, and tearDown stops the server.
 */
package com.calrero.lgudjtrbru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio527866Test {
	private Host host;
	private Audio527866 activity;
	private ListView tracks;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		activity = Robolectric.buildActivity(Audio527866.class).setup().get();
		// Settling here runs what the launch started, so the first test can assert the current
		// cache file and the saved playlist.
		host.settle();
		tracks = activity.findViewById(R.id.tracks);
		server = Host.server();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Title and text of the dialog on show, after what the lookup started has run. */
	private String shownDialog() throws Exception {
		// Settling first lets a lookup that runs in a task or service finish before the latest
		// dialog is read.
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
	}

	private void showStream() {
		activity.showTrackInfo(new AudioItem(Host.url(server, "/stream"), "Radio", "Live", Audio527866.TRACK_TYPE_STREAM));
	}

	@Test
	public void startShowsTheBundledPlaylistAndMakesTheCacheFileCurrent() throws Exception {
		assertEquals(2, tracks.getCount());
		assertEquals("Sample track", tracks.getItemAtPosition(0).toString());
		assertEquals(Audio527866.CACHE_FILE, host.cache.get().currentFile);
		assertTrue(host.app.getFileStreamPath(Audio527866.PLAYLIST_FILE).exists());
	}

	@Test
	public void tapOnATrackWithNothingToLookUpShowsItsTitleAndDescription() throws Exception {
		shadowOf(tracks).performItemClick(0);
		assertEquals("Sample track\nA short placeholder audio file", shownDialog());
	}

	@Test
	public void tapOnACachedTrackShowsItsTag() throws Exception {
		byte[] tag = new byte[128];
		// The string puts the fields at the ID3v1 offsets 0, 3, 33, 63 and 93; the bytes after the
		// year stay zero, which TrackInfoTask turns into spaces and trims.
		byte[] fields = "TAGSample track                  Stub Artist                   Stub Album                    2026"
			.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(fields, 0, tag, 0, fields.length);
		File cached = new File(host.app.getCacheDir(), "tagged.mp3");
		Files.write(cached.toPath(), tag);
		String uri = ((AudioItem) tracks.getItemAtPosition(0)).fileName;
		// A recorded path plus the set flag make the first item count as cached, so the tap reads
		// the tag file instead of showing only the title and description.
		activity.cacheService.cacheMap.setFilePath(uri, cached.getPath());
		activity.cacheService.setFlag(uri, true);

		shadowOf(tracks).performItemClick(0);
		assertEquals("Sample track\nArtist: Stub Artist\nAlbum: Stub Album\nYear: 2026\nA short placeholder audio file",
			shownDialog());
	}

	@Test
	public void streamShowsTheSongItPlaysNow() throws Exception {
		// The sixth value in the comma list, 128, shows up as the bitrate, and the last value
		// shows up as the song.
		Host.answer(server, "/7.html", 200, "text/html",
			"<html><body>3,1,5,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
		showStream();
		assertEquals("Radio\nNow playing: Artist - Song (128 kbps)\nLive", shownDialog());
	}

	@Test
	public void streamWithoutAnAnswerEndsInTheToastKeepingABadPage() throws Exception {
		Host.answer(server, "/7.html", 200, "text/html", "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
		showStream();
		// A page without that list is kept in lastBadHtml, and no dialog appears until the
		// TRACK_INFO_TIMEOUT_MILLIS wait passes; then a toast shows and dialog 3 was never
		// created.
		host.settle();
		assertEquals("<html>busy</html>", activity.lastBadHtml);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio527866.TRACK_INFO_TIMEOUT_MILLIS));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void streamErrorsKeepOnlyAPageThatCameBack() throws Exception {
		Host.answer(server, "/7.html", 404, "text/html", "<html>gone</html>".getBytes(StandardCharsets.UTF_8));
		showStream();
		host.settle();
		assertEquals("<html>gone</html>", activity.lastBadHtml);
		// With the server stopped, no page comes back, so lastBadHtml stays null; a body is kept
		// even on a 404 only when one arrives.
		activity.lastBadHtml = null;
		server.stop(0);
		showStream();
		host.settle();
		assertNull(activity.lastBadHtml);
	}
}
