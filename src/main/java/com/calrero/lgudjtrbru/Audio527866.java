/*
 * Drives the main screen: a list of the current playlist's tracks, refreshed by
 * Audio527866_PlaylistManager's local broadcasts, and a track info lookup behind each tap.
 * onCreate registers the playlist receiver, starts and binds AudioCacheService, shows whatever
 * playlist is already current and asks the manager to load PLAYLIST_FILE; onDestroy undoes the
 * handler post, the receiver and the binding. A tap runs showTrackInfo, which shows the progress
 * dialog, arms a timeout and picks one of three lookups. Each lookup that answers (showStreamInfo,
 * TagInfoCallback, ShowItemDescription) closes the progress dialog, cancels the timeout, fills the
 * shared trackInfo fields, rebuilds trackInfoText and shows a freshly created info dialog. Those
 * fields must be set before buildTrackInfoText runs, and the old dialog removed before showDialog.
 */
package com.calrero.lgudjtrbru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calrero.lgudjtrbru.Playlist.PlaylistBuilder;

/**
 * The launcher activity: the cover above the current playlist's tracks. It loads the playlist, or
 * builds it from the bundled arrays and saves it, keeps AudioCacheService bound with its cache
 * file current, and shows a tapped track's info in dialog 2 (dialog 3 while it looks).
 */
public class Audio527866 extends Activity {

	/**
	 * Name of the app-private file the playlist is loaded from, and the file it is saved to after
	 * being expanded from the bundled arrays.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Cache file that the bound AudioCacheService is switched to on every connection.
	 */
	static final String CACHE_FILE = "audio_cache";
	static final String TRACK_TYPE_STREAM = "stream";
	/**
	 * Ten seconds: how long dialog 3 may stay up before TrackInfoTimeout removes it and shows a
	 * toast.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
	private static final String BUNDLED_PLAYLIST_ID = "bundled";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOOKING_UP = 3;

	/**
	 * Set by StreamInfoCallback.onError with the body of a page that came back with state -3 or
	 * -1.
	 */
	String lastBadHtml;
	/**
	 * Fields of the info dialog; every path that shows dialog 2 overwrites all six first, so no
	 * value from an earlier track carries over.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	boolean showingTrackInfo;
	/**
	 * Joined rows that onCreateDialog puts into dialog 2; only buildTrackInfoText writes it.
	 */
	private String trackInfoText = "";

	/**
	 * Null until the connection is made, and again after a disconnect; showTrackInfo checks it
	 * before asking about cached files.
	 */
	AudioCacheService cacheService;
	private ArrayAdapter<AudioItem> tracks;
	/**
	 * Bound to the main looper, so the timeout and ShowItemDescription run on the UI thread, where
	 * dialogs may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single instance, so that removeCallbacks can find and cancel the posted timeout; a new
	 * instance would not match it.
	 */
	private final Runnable trackInfoTimeout = new TrackInfoTimeout(this);

	/**
	 * Shows the playlist once loaded or expanded; a playlist that could not be loaded is built anew
	 * from the bundled arrays and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED means the saved file could not be read. An empty playlist with the
			// bundled id and the app name becomes current at once, and the manager is asked to
			// expand it from the four resource arrays and save it under PLAYLIST_FILE; its
			// EXPANDED broadcast then lands in the else branch.
			if (Audio527866_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Audio527866_PlaylistManager.setCurrentPlaylist(
					new PlaylistBuilder(BUNDLED_PLAYLIST_ID, getString(R.string.app_name)).build());
				startService(new Intent(Audio527866_PlaylistManager.ACTION_EXPAND, null, Audio527866.this,
					Audio527866_PlaylistManager.class)
					.putExtra(Audio527866_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
					.putExtra(Audio527866_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
					.putExtra(Audio527866_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
					.putExtra(Audio527866_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
					.putExtra(Audio527866_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
					.putExtra(Audio527866_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
			} else {
				// LOADED and EXPANDED both just refresh the list from the manager's current
				// playlist.
				showPlaylist();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be a ServiceBinder that wraps the service.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Runs on every connection, so a reconnected service is pointed at CACHE_FILE again.
			cacheService.setCurrentFile(CACHE_FILE, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Each row shows AudioItem.toString(), which is the track title.
		tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(tracks);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(tracks.getItem(position));
			}
		});

		IntentFilter filter = new IntentFilter(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// An intent matches only if all of its categories are in the filter, so this lets
		// broadcasts that carry CATEGORY_DEFAULT, as the workers' answers do, get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Started as well as bound, so the service keeps running after unbindService; with
		// bindService alone it would end when the binding goes.
		startService(new Intent("com.example.lgudjtrbru.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Shows the current playlist at once, which may be empty or left over from an earlier
		// load; the asynchronous load below replaces it through a broadcast.
		showPlaylist();
		startService(Audio527866_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Drops a pending timeout, so it cannot touch the dialogs of a destroyed activity.
		handler.removeCallbacks(trackInfoTimeout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist() {
		Playlist playlist = Audio527866_PlaylistManager.getCurrentPlaylist();
		// Cleared before refilling, so repeated LOADED or EXPANDED broadcasts don't duplicate
		// rows; a null playlist leaves the list empty.
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.items);
		}
	}

	/**
	 * Shows dialog 3 and looks the track's info up: a stream's status page, a cached file's tag, or
	 * nothing. Without an answer in time, TrackInfoTimeout gives up.
	 */
	void showTrackInfo(AudioItem item) {
		// Dialog 3 goes up and the timeout is armed before any lookup starts, so even a lookup
		// that answers at once finds both to remove.
		showDialog(DIALOG_LOOKING_UP);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// Example: trackType "stream" reads the status page on the stream's host. A file that the
		// bound service reports as cached has its tag read from the cache path. Anything else,
		// including every file while the service is not yet bound, shows only the title and
		// description.
		if (TRACK_TYPE_STREAM.equals(item.trackType)) {
			new RemoteInfoTask(new StreamInfoCallback(this, item)).execute(item.fileName);
		} else if ((cacheService != null) && cacheService.isCachedFile(item.fileName)) {
			new TrackInfoTask(new TagInfoCallback(this, item)).execute(cacheService.getCachePath(item.fileName));
		} else {
			// Posted rather than called, so this branch also answers on a later turn of the main
			// loop, as the asynchronous lookups do.
			handler.post(new ShowItemDescription(this, item));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity builds each dialog id once and then reuses it, so the text is fixed when
		// the dialog is created; callers remove it first to get a fresh one.
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this)
				.setTitle(trackInfoTitle)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		} else if (id == DIALOG_LOOKING_UP) {
			// Spinner that stays until a lookup or TrackInfoTimeout removes it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.looking_up_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The stream counterpart of TagInfoCallback: shows the song the stream plays now in dialog 2.
	 */
	static void showStreamInfo(Audio527866 activity, AudioItem item, ItemData data) {
		activity.removeDialog(DIALOG_LOOKING_UP);
		cancelTrackInfoTimeout(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Example: song "X" at 128 kbps gives the value "X (128 kbps)"; no tag fields apply to a
		// stream, so those are cleared.
		activity.trackInfoShoutcast = data.songTitle + " (" + data.bitrate + " kbps)";
		activity.trackInfoDescription = item.description;
		buildTrackInfoText(activity);
		activity.showingTrackInfo = true;
		// Removed before showDialog, so a dialog created for an earlier track is not reused with
		// stale text.
		removeTrackInfoDialog(activity);
		activity.showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Builds dialog 2's text from the track info fields, a row each, leaving empty ones out.
	 */
	static void buildTrackInfoText(Audio527866 activity) {
		// row() yields "" for an empty value, so that field drops out below; the description is
		// added as it is, without a label.
		String[] rows = {
			activity.row(R.string.track_info_artist, activity.trackInfoArtist),
			activity.row(R.string.track_info_album, activity.trackInfoAlbum),
			activity.row(R.string.track_info_year, activity.trackInfoYear),
			activity.row(R.string.track_info_shoutcast, activity.trackInfoShoutcast),
			activity.trackInfoDescription,
		};
		StringBuilder text = new StringBuilder();
		for (String row : rows) {
			if ((row != null) && !row.isEmpty()) {
				// A newline goes only between kept rows. Example: artist "A" and description "D",
				// with the rest empty, give the artist row, a newline, then "D".
				text.append((text.length() > 0) ? "\n" : "").append(row);
			}
		}
		activity.trackInfoText = text.toString();
	}

	private String row(int format, String value) {
		// The format string gets the value as its one argument; a null or empty value gives "", so
		// the row is skipped.
		return ((value != null) && !value.isEmpty()) ? getString(format, value) : "";
	}

	/**
	 * Removes the pending timeout (TrackInfoTimeout) of the lookup in progress.
	 */
	static void cancelTrackInfoTimeout(Audio527866 activity) {
		activity.handler.removeCallbacks(activity.trackInfoTimeout);
	}

	/**
	 * Removes dialog 2, so that the next showDialog(2) builds it anew with the current text.
	 */
	static void removeTrackInfoDialog(Audio527866 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	static final class StreamInfoCallback implements RemoteInfoTask.Callback {
		final Audio527866 outer;
		final AudioItem item;

		StreamInfoCallback(Audio527866 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onItemData(ItemData data) {
			Audio527866.showStreamInfo(outer, item, data);
		}

		/**
		 * Neither branch closes dialog 3 or cancels the timeout, so after an error the lookup ends
		 * when TrackInfoTimeout fires.
		 */
		@Override
		public final void onError(String bodyText, int state) {
			// Only states -3 and -1 keep the body text in lastBadHtml; other errors are dropped.
			if ((state == -3) || (state == -1)) {
				outer.lastBadHtml = bodyText;
			}

			return;
		}
	}

	/**
	 * Closes dialog 3, fills the track info fields from the lookup result and shows dialog 2.
	 */
	static final class TagInfoCallback implements ResultCallback {
		final Audio527866 outer;
		final AudioItem item;

		TagInfoCallback(Audio527866 activity, AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onResult(TrackInfo trackInfo) {
			outer.removeDialog(DIALOG_LOOKING_UP);
			Audio527866.cancelTrackInfoTimeout(outer);
			outer.trackInfoTitle = item.title;

			// A null result still shows the dialog, with artist, album and year empty.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			// Tags have no stream row, so this is cleared of any value left by an earlier stream
			// lookup.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio527866.buildTrackInfoText(outer);
			outer.showingTrackInfo = true;
			Audio527866.removeTrackInfoDialog(outer);
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing the
	 * other track fields.
	 */
	static final class ShowItemDescription implements Runnable {
		final Audio527866 outer;
		final AudioItem item;

		ShowItemDescription(Audio527866 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Runs from the post in showTrackInfo, so it removes the dialog 3 shown just before,
			// in the same order as the other paths.
			outer.removeDialog(DIALOG_LOOKING_UP);
			Audio527866.cancelTrackInfoTimeout(outer);
			Audio527866.removeTrackInfoDialog(outer);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio527866.buildTrackInfoText(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Fires TRACK_INFO_TIMEOUT_MILLIS after showTrackInfo unless a lookup cancels it first. It
	 * closes dialog 3 and shows a toast but leaves the running task alone, so an answer that
	 * arrives later still shows dialog 2.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio527866 outer;

		TrackInfoTimeout(Audio527866 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_LOOKING_UP);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
