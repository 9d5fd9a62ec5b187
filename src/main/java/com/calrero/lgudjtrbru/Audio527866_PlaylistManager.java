/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a private
 * file, expands the current playlist with tracks from string-array resources, and saves it back.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static readStatus helpers can report progress to other components. Results and failures go out
 * as local broadcasts carrying the file name, playlist id or status. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read. ACTION_CANCEL is
 * intercepted in onStartCommand on the main thread so it can flag work already running.
 */
package com.calrero.lgudjtrbru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.calrero.lgudjtrbru.Playlist.PlaylistBuilder;
import com.calrero.lgudjtrbru.Playlist.PlaylistBuilder.BuilderState;
import com.calrero.lgudjtrbru.Playlist.PlaylistLoader;
import com.calrero.lgudjtrbru.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527866_PlaylistManager extends IntentService {

	
	/**
	 * Actions share the prefix returned by getActionPrefix; the extras below use a different
	 * prefix.
	 */
	public static final String ACTION_LOAD = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.action.LOAD";

	
	public static final String ACTION_EXPAND = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.broadcast.ERROR";

	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	public static final String EXTRA_FILENAME = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleauthor.lgudjtrbru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing clears it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance; the result of one request becomes the input of
	 * the next EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the value persisted by setStatus, and broadcastError reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio527866_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 disables the staleness check in loadPlaylist, whereas an intent without
		// this extra gets a limit of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Held in the field rather than a local so onDestroy and onStartCommand can mark the read
		// cancelled.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);
				// A cancelled or failed read yields null without a status change here, so the
				// status stays at the value the caller set.
				boolean playlistLoaded = !playlistLoader.isCancelled()
					&& (playlistLoader.state != LoaderState.FAILED);
				if (playlistLoaded) {
					long age = currentTimeMilliseconds - playlistLoader.savedAtMillis;
					// A negative age means the file was stamped in the future, and that also
					// counts as too old; for example, with a one-day limit a playlist saved 25
					// hours ago becomes STALE and null is returned.
					boolean playlistIsTooOld = (maxAgeMilliseconds > 0)
						&& ((age < 0) || (age > maxAgeMilliseconds));
					if (playlistIsTooOld) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other I/O failures, so NOT_LOADED
				// receivers can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key as setStatus, and returns UNKNOWN when nothing
		// has been stored; a stored name must match a PlaylistStatus constant for valueOf to
		// succeed.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String STATUS = "STATUS";
			if (sharedPreferences.contains(STATUS)) {
				String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving below.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio527866_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio527866_PlaylistManager() {
		super("Audio527866_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.sampleauthor.lgudjtrbru.Audio527866.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String STATUS = "STATUS";
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so another component that reads the status right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A null or empty file name skips the write and falls through to ERROR_SAVING.
		if ((playlist != null) && (playlistFile != null) && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				DataOutputStream dos = null;
				try {
					playlistLoader.state = LoaderState.WRITING;
					// Writes to app-private storage and replaces any existing file of that name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFile, Context.MODE_PRIVATE)));
					playlistLoader.write(dos);
					playlistLoader.state = LoaderState.WRITTEN;
				} catch (IOException ioe) {
					// The loader is marked FAILED before rethrowing, and the outer catch then
					// reports the error.
					playlistLoader.state = LoaderState.FAILED;
					throw ioe;
				} finally {
					if (dos != null) {
						// The flush sits in its own try so that close still runs if flushing
						// throws.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcastManager.sendBroadcast(intent);
				// Returning here leaves the shared error tail below to the failure paths alone.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	private void broadcastError(String playlistFile, String currentPlaylistID) {
		Intent intent = new Intent();
		intent.setAction(Audio527866_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller already set, which tells receivers which step failed or
		// was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);				
		}
		if (currentPlaylistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistID);				
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path broadcasts through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left unmarked; otherwise a read or write that is
		// still running is flagged cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if ((playlistLoader.state == LoaderState.READING) || (playlistLoader.state == LoaderState.WRITING)) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.state == BuilderState.PENDING) || (playlistExpander.state == BuilderState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String playlistFile;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.LOADING);
				playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is rejected.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistFile != null) && !"".equals(playlistFile)) {
					playlist = loadPlaylist(playlistFile, maxAgeMilliseconds);
					// Cancellation takes priority over any playlist that was still produced.
					if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the input for later EXPAND and SAVE requests.
							Audio527866_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, playlistFile);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example STALE or
						// NOT_FOUND from loadPlaylist.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, playlistFile);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = Audio527866_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null) {
					String currentPlaylistID = playlistToExpand.id;
					playlist = null;
					// Each id must name a string-array resource, and the four arrays are passed
					// together to addTracks.
					int expandedPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int expandedPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int expandedPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so with the flag set savePlaylist
					// then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = ! "".equals(playlistFile)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current id and title, and the lines
							// below copy the rest of the metadata.
							playlistExpander = new PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.title);
							if (playlistExpander != null) {
								String[] fileNames = resources
									.getStringArray(expandedPlaylistFilesResId);
								String[] titles = resources
									.getStringArray(expandedPlaylistTitlesResId);
								String[] descriptions = resources
									.getStringArray(expandedPlaylistDescriptionsResId);
								String[] trackTypes = resources
									.getStringArray(expandedPlaylistTrackTypesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageName = playlistToExpand.imageName;
								playlistExpander.artist = playlistToExpand.artist;
								playlistExpander.extras = playlistToExpand.extras;

								playlist = playlistExpander.addTracks(fileNames,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(Audio527866_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio527866_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// Saving runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; null leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work that
		// onHandleIntent is already doing instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a loader or expander still in
				// progress.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
