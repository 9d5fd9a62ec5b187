/*
 * Tests of the playlist manager service. Each intent goes through Host.run, and every broadcast it
 * sends is collected by listen, so the tests assert on the action suffix and EXTRA_STATUS.
 * Playlists are set and read through the manager's static current playlist and compared with
 * AudioService.playlist; Host's constructor clears both before each test.
 */
package com.calrero.lgudjtrbru;

import static com.calrero.lgudjtrbru.Audio527866_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.calrero.lgudjtrbru.Playlist.PlaylistBuilder;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio527866_PlaylistManagerTest {
	private Host host;
	private List<Intent> heard;

	@Before
	public void setUp() {
		host = new Host();
		heard = host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
			BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
	}

	private Intent intent(String action, String file) {
		return new Intent(action, null, host.app, Audio527866_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
	}

	/** Runs the intent through the manager and answers the last broadcast, "action status". */
	private String run(Intent intent) throws Exception {
		// This assumes at least one broadcast was heard. Cutting the action prefix leaves text
		// such as "broadcast.PLAYLIST_SAVED", and a missing status prints as null.
		host.run(intent);
		Intent last = heard.get(heard.size() - 1);
		return last.getAction().substring(getActionPrefix().length()) + " " + last.getStringExtra(EXTRA_STATUS);
	}

	@Test
	public void savedPlaylistLoadsBackUntilItIsTooOld() throws Exception {
		setCurrentPlaylist(new PlaylistBuilder("p1", "Saved")
			.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"About A"}, new String[] {"file"}).build());
		assertEquals("broadcast.PLAYLIST_SAVED null", run(intent(ACTION_SAVE, "list")));
		setCurrentPlaylist(null);

		// createLoadIntent and a hand-built ACTION_LOAD intent both load by file name.
		assertEquals("broadcast.PLAYLIST_LOADED null", run(createLoadIntent(host.app, "list")));
		assertEquals("p1", heard.get(heard.size() - 1).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("About A", getCurrentPlaylist().items.get(0).description);
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));

		// The first 8 bytes of the saved file hold its save time; setting it to 25 hours ago makes
		// the next load answer STALE.
		try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath("list"), "rw")) {
			file.writeLong(System.currentTimeMillis() - Duration.ofHours(25).toMillis()); // the saved time
		}
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", run(intent(ACTION_LOAD, "list")));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", run(intent(ACTION_LOAD, "missing")));
		// Three bytes can't be parsed as a playlist, so this load fails with ERROR_LOADING rather
		// than NOT_FOUND.
		try (FileOutputStream bad = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			bad.write(new byte[] {1, 2, 3});
		}
		assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent(ACTION_LOAD, "bad")));
	}

	@Test
	public void expandAddsTheBundledTracksHandsThemToThePlayerAndSaves() throws Exception {
		setCurrentPlaylist(new PlaylistBuilder("base", "Base").build());
		// The four array resource ids supply the tracks to add. With EXTRA_SAVE_AFTER_EXPANDING
		// set, EXPANDED is broadcast before SAVED.
		run(intent(ACTION_EXPAND, "expanded")
			.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, heard.get(0).getAction());
		assertEquals(BROADCAST_PLAYLIST_SAVED, heard.get(1).getAction());
		Playlist expanded = getCurrentPlaylist();
		assertEquals(2, expanded.items.size());
		assertSame(expanded, AudioService.playlist);

		// Reloading from the saved file checks what was written: the id stays "base", and the
		// second item is the bundled stream with its track type.
		setCurrentPlaylist(null);
		run(createLoadIntent(host.app, "expanded"));
		AudioItem stream = getCurrentPlaylist().items.get(1);
		assertEquals("base", getCurrentPlaylist().id);
		assertEquals(expanded.items.get(1).fileName, stream.fileName);
		assertEquals("Sample stream", stream.title);
		assertEquals(Audio527866.TRACK_TYPE_STREAM, stream.trackType);
	}

	@Test
	public void failuresAreBroadcastAsErrorsWithTheirStatus() throws Exception {
		setCurrentPlaylist(new PlaylistBuilder("p2", "Unsaved").build());
		// An empty file name makes the save fail, and with no current playlist the expand fails
		// too.
		assertEquals("broadcast.ERROR ERROR_SAVING", run(intent(ACTION_SAVE, "")));
		setCurrentPlaylist(null);
		assertEquals("broadcast.ERROR ERROR_EXPANDING", run(intent(ACTION_EXPAND, "x")));
	}

	@Test
	public void cancelStopsTheLoadInProgress() throws Exception {
		// The load is started but not handled yet. CANCEL arrives as a second start, and only then
		// does handle run the queued work, so the load's first broadcast carries
		// CANCELLED_LOADING.
		ServiceController<Audio527866_PlaylistManager> manager =
			Robolectric.buildService(Audio527866_PlaylistManager.class, createLoadIntent(host.app, "list"))
				.create().startCommand(0, 1);
		manager.withIntent(intent(ACTION_CANCEL, null)).startCommand(0, 2);
		Host.handle(manager.get());
		host.settle();
		assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void statusReadersCountExpandingAsLoading() {
		for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
			// The status is written straight into the manager's preferences under STATUS.
			// EXPANDING counts as loading and as expanding, SAVING counts as neither, and both
			// count for isSavingOrExpanding.
			host.app.getSharedPreferences("com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, readStatus(host.app));
			assertEquals(status == PlaylistStatus.EXPANDING, isLoading(host.app));
			assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(host.app));
			assertTrue(isSavingOrExpanding(host.app));
		}
	}
}
