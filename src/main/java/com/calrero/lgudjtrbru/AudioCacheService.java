/*
 * Keeps a per-file map of cached audio items and drives background loader, saver, downloader and
 * updater services, turning their local broadcasts into state changes and AudioCache broadcasts of
 * its own. A static registry maps cache filenames to AudioCacheMap instances, so a map put there
 * under a filename by this service can be fetched by that name through getCacheMap. A download
 * marks the item QUEUED, assigns a file path, starts FileDownloader, records the uri in
 * downloadingUris and counts it in activeDownloads under one foreground notification. The
 * receivers update the map, and when the count returns to zero they save if anything changed and
 * leave the foreground. Loads and saves run one filename at a time through loadingFilename and
 * savingFilename, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.calrero.lgudjtrbru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every status change of the attached map passes through cacheItemListener, and every delete
 * result through cacheMapListener; both are created in the constructor so that maps built before
 * onCreate can already carry them.
 */
public class AudioCacheService extends Service implements AudioCacheListener {


    /**
     * Shared by all instances and created on first put; ConcurrentHashMap accepts no null keys or
     * values, which is why putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;



    /**
     * The map for currentFile that all public accessors use; setCurrentFile and a merging load
     * replace it, and onDestroy sets it to null, after which the accessors return their defaults.
     */
    AudioCacheMap cacheMap;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Sent with each download as AUDIO_CACHE_FILENAME; FileDownloaderReceiver compares the value
     * that comes back with this field to decide whether a download belongs to the current map.
     */
    String currentFile = "";

    /**
     * Name of the load in flight: loadFile ignores a second request for the same name, and the
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingFilename;
    /**
     * Stamped on every status change and after a load; with lastSaveTime it drives hasChanged.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for savingFilename, so a cancelled or failed save
     * leaves the map counted as changed.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight; startSave drops a repeat request while it matches, and the saver
     * receiver clears it on any outcome.
     */
    private String savingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads counted while the service is in the foreground; each decrement clamps it at zero,
     * and reaching zero saves and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Created on first add and set back to null whenever it empties, so every reader checks for
     * null first.
     */
    private Set<String> downloadingUris;
    private NotificationManager notificationManager;

    private AudioCacheMap.CacheMapListener cacheMapListener;
    private AudioCacheListener.StatusListener cacheItemListener;
    private AudioCacheListener.StatusListener listener;
    /**
     * A nonempty value is loaded once the current save ends, in any of its three outcomes;
     * loadFile clears it when that name is loaded directly.
     */
    private String pendingFilename;

    /**
     * Runs before onCreate, so cacheMap exists from construction; onCreate attaches the status
     * listener to it, because the map built here gets only the delete listener.
     */
    public AudioCacheService() {
        currentFile = "";
        pendingFilename = "";
        activeDownloads = 0;

        // Maps a delete outcome from the map to either a DELETED broadcast or an ERROR broadcast
        // whose message names the path.
        cacheMapListener = new AudioCacheMap.CacheMapListener() {
            @Override
            public final void onDeleteResult(String fromUri, String toPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        cacheMap = new AudioCacheMap(cacheMapListener);

        // Stamping lastChangeTime here is what makes hasChanged true, so any status change causes
        // the next saveIfChanged to write the map; the listener field is forwarded to only when it
        // has been set.
        cacheItemListener = new AudioCacheListener.StatusListener() {
            @Override
            public final void onStatusChanged(String fileUri, CacheItem.CacheState newState) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChanged(fileUri, newState);
                if (listener != null) {
                    listener.onStatusChanged(fileUri, newState);
                }
            }
        };
    }

    /**
     * A null or empty filename is ignored; a null map removes that filename's entry instead of
     * storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) { return; }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads a flag from the private preferences file named after this class, under the key
     * "notfound_" plus the filename; it is false when the filename is empty or the flag was never
     * set.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFile only when a change has been stamped after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The map is put into the registry under the filename before the saver starts, so
     * getCacheMap(filename) returns it while the save runs. A second call for the name already
     * being saved does nothing until the saver receiver clears savingFilename. The saver is
     * started with startForegroundService, and only the FILENAME extra is passed to it.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                final Intent save = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                save.putExtra("com.example.lgudjtrbru.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * Sets the flag that isNotFound reads; apply() queues the write without waiting for it, and
     * null or empty names are skipped.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both stamps start at zero, so a service with no status changes reports false. For example, a
     * change at 1500 after a save at 1200 gives true, and the next SAVED at 1600 makes it false
     * again.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so the foreground start in download and the progress updates all
     * modify the same builder on the "audio_cache" channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a uri marked by download and then again by the DOWNLOADING
     * broadcast appears once.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new android.support.v4.util.ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Each broadcast from this service carries CATEGORY_DEFAULT; Android matches an intent only
     * when the filter lists all of the intent's categories, so receivers must add that category to
     * their filters.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.DELETED");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.lgudjtrbru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Carries a readable message plus the file uri it concerns; the delete listener and
     * deleteCache use it with the formatted unable_to_delete_file text.
     */
    final void broadcastErrorMessage(String fileUri, String message) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    /**
     * The state travels as its enum name string, so receivers must rebuild it with
     * CacheState.valueOf or compare names.
     */
    private void broadcastStatusChanged(final String fileUri, final CacheItem.CacheState state) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.STATUS", state.name());
        broadcast.putExtra("com.example.lgudjtrbru.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null uri or when no download is tracked.
     */
    final boolean isDownloading(final String fileUri) {
        return
            (   downloadingUris != null &&
                fileUri != null &&
                downloadingUris.contains(fileUri)
            );
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.lgudjtrbru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An ERROR broadcast with an empty FILE extra and no message, used when a load, save or
     * download fails without a file uri or message to pass on.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lgudjtrbru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, as the
     * SAVE_CACHE action allows.
     */
    final void saveFile(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader as a plain service with only the FILENAME extra; the result arrives
     * later through AudioCacheLoaderReceiver, which compares it with loadingFilename.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.lgudjtrbru.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current and registered, and
     * a load starts; when LOADED for this name arrives, this method runs again with continueState
     * true and takes up whatever map is then registered.
     */
    final void setCurrentFile(final String filename, final boolean continueState) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = cacheItemListener;
            putCacheMap(filename, cacheMap);

            loadFile(filename);

        } else {

            // A registered map may have been created elsewhere, so both listeners are reattached
            // before it becomes current; without this its changes would not be broadcast or
            // stamped.
            map.listener = cacheMapListener;
            map.statusListener = cacheItemListener;

            // When continuing, state held in the map being replaced is merged into the registered
            // one first, so a download queued before the load finished is kept.
            if (continueState && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the uri is already downloading, is already cached with its file on disk,
     * or a downloader was started. It returns false for a null or empty uri, with no current map,
     * or when storage is unavailable. For example, with activeDownloads at 0 and a cached file
     * present, it broadcasts ALREADY_IN_CACHE and returns true; the uri is never tracked, so the
     * count drops back to 0 and the foreground is left.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent play) {
        boolean result = false;

        if (isDownloading(uri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The count is raised before the outcome is known; the check at the end undoes it when
            // nothing was started.
            activeDownloads++;
            // The fixed notification id means repeated starts update one ongoing notification
            // rather than stacking new ones.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && uri != null && uri.length() > 0) {
                final String acceptTypes = "audio/*";

                boolean alreadyDownloaded = false;
                if (!overwrite) {
                    if (cacheMap.isCached(uri)) {
                        String path = cacheMap.getFilePath(uri);
                        // An entry whose file no longer exists falls through to a new download
                        // rather than being reported as cached.
                        if (new File(path).exists()) {
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            Intent broadcast = new Intent();

                            alreadyDownloaded = true;
                            broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.lgudjtrbru.extra.FROM_URI", uri);
                            broadcast.putExtra("com.example.lgudjtrbru.extra.TO_PATH", path);
                            localBroadcastManager.sendBroadcast(broadcast);

                            result = true;

                        }
                    }
                }
                if (!alreadyDownloaded && StorageState.isAvailable()) {
                    // The item is marked QUEUED and given a generated path before the downloader
                    // starts, and TO_PATH is read back from the map so the map and the intent
                    // agree on the destination.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                    File directory = new File(cacheMap.getDirectory());

                    directory.mkdirs();

                    String path = cacheMap.generateFileName(uri);

                    cacheMap.setFilePath(uri, path);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.lgudjtrbru.extra.FROM_URI", uri);
                    intent.putExtra("com.example.lgudjtrbru.extra.TO_PATH", cacheMap.getFilePath(uri));
                    intent.putExtra("com.example.lgudjtrbru.extra.ACCEPT_HEADER", acceptTypes);
                    intent.putExtra("com.example.lgudjtrbru.extra.AUTOPLAY", autoplay);
                    // The downloader returns this filename with its broadcasts; if currentFile has
                    // changed by then, the receiver treats the download as belonging to another
                    // cache file.
                    intent.putExtra("com.example.lgudjtrbru.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.example.lgudjtrbru.extra.TIMESTAMP", System.currentTimeMillis());

                    // The PendingIntent travels to the downloader and back so
                    // FileDownloaderReceiver can send it once the file arrives with AUTOPLAY set.
                    if (play != null) {
                        intent.putExtra("com.example.lgudjtrbru.extra.AUTOPLAY_INTENT", play);
                    }

                    intent.putExtra("com.example.lgudjtrbru.extra.OVERWRITE", false);

                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.example.lgudjtrbru.extra.UNACCEPTABLE_MIME_TYPES", types);

                    startService(intent);
                    // Tracked only after the service is started; this makes a repeat call return
                    // early and keeps the count held by the check below.
                    addDownloading(uri);
                    result = true;

                }
            }
            // Nothing was started, so the count and the notification raised above are released.
            if (!isDownloading(uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true once the uri is cached, even if the path is empty or the delete later fails, so
     * true means the request was accepted. An existing file is removed by FileDeleteTask, and the
     * entry is reset in its callback. A missing file has its entry reset at once.
     */
    public final boolean deleteCache(final String fileUri) {
        boolean result = false;

        if (cacheMap != null &&
            fileUri != null &&
            fileUri.length() > 0 &&
            StorageState.isAvailable()) {

            if (cacheMap.isCached(fileUri)) {

                final String path = cacheMap.getFilePath(fileUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);

                    if (file.exists()) {
                        final FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                // On success the flag is cleared and the status set to READY, so
                                // isCachedFile and the item no longer report a stored file.
                                if (deleted) {
                                    cacheMap.setFlag(fileUri, false);
                                    cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileUri, path);
                                } else {
                                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        delete.execute(path);
                    } else {
                        cacheMap.setFlag(fileUri, false);
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Delegates to the current map; once onDestroy has nulled it, the accessor returns
     * CacheItem.empty() instead.
     */
    public final CacheItem getCacheItem(String fileUri) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(fileUri);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Reports whether the current map has an entry for the uri; false when there is no current
     * map.
     */
    public final boolean isDownloaded(String fileUri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasEntry(fileUri);
        }
        return result;
    }

    /**
     * False when there is no current map; otherwise the map's own isCached answer.
     */
    public final boolean isCachedFile(String fileUri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(fileUri);
        }
        return result;
    }

    /**
     * An empty string when there is no current map.
     */
    public final String getCachePath(String fileUri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getFilePath(fileUri);
        }
        return result;
    }

    /**
     * Setters below are ignored without a current map; a status set through the map stamps
     * lastChangeTime through its listener.
     */
    public final void setStatus(final String fileUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    public final void setFlag(String fileUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileUri, flag);
        }
    }

    public final void setProgress(String fileUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    /**
     * Each bind returns a new ServiceBinder built with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is assigned first because every broadcast helper and receiver
     * registration uses it. Each receiver is registered only while its field is null, and the
     * saving and loading names start as empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced as well as null, so the status listener is never attached to
        // that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = cacheItemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lgudjtrbru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lgudjtrbru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lgudjtrbru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lgudjtrbru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lgudjtrbru.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lgudjtrbru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lgudjtrbru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lgudjtrbru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }
    }

    /**
     * Receivers are unregistered first so no broadcasts act on this service while it shuts down.
     * saveIfChanged runs while cacheMap is still set; startSave registers the map in the static
     * registry, so the saver can reach it by name after the field is cleared. Detaching the
     * listeners keeps the registered map from calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing here; the other actions read their extras and call the
     * matching method. START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.example.lgudjtrbru.AudioCache.action.START")) {

        } else if (action.equals("com.example.lgudjtrbru.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFile, which may itself be empty, in
            // which case startSave does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            boolean ifChanged = intent.getBooleanExtra("com.example.lgudjtrbru.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts; with it, a save happens only when
            // hasChanged, for example a change at 2000 and a last save at 1000.
            if (!ifChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.lgudjtrbru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");

            // As with saving, an empty name falls back to currentFile, and loadFile ignores an
            // empty result.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.example.lgudjtrbru.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.lgudjtrbru.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lgudjtrbru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lgudjtrbru.extra.AUTOPLAY", false);
            PendingIntent play = intent.getParcelableExtra("com.example.lgudjtrbru.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, play);
        } else if (action.equals("com.example.lgudjtrbru.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
            deleteCache(file);
        }
        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheLoader. A plain LOADED for currentFile adopts the loaded map,
     * and for another requested name it only announces the load. MERGE_AND_DELETE folds another
     * file's entries into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lgudjtrbru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.lgudjtrbru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean handled = false;

                        // The merge applies only to a file other than currentFile that already has
                        // a map in the registry; otherwise nothing is handled and no LOADED is
                        // sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {

                                if (map != null) {
                                    map.listener = cacheMapListener;
                                    map.statusListener = cacheItemListener;

                                    // The current map's entries are merged into the loaded one,
                                    // which then becomes current and is registered under
                                    // currentFile, so the other file's entries now belong to the
                                    // current file.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    putCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the file is deleted in the background
                                // without waiting for the result.
                                final File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // the merged file's deletion result is not used
                                        }
                                    });
                                    delete.execute(path);
                                }

                                // Marking the name as not found and dropping its registry entry
                                // keeps isNotFound and getCacheMap from offering the merged file
                                // again.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                handled =  true;
                            }
                        }

                        // Stamping lastChangeTime makes the next saveIfChanged write the merged
                        // map under currentFile.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFile)) {
                        // Reuses the continueState merge, so items changed while the load ran are
                        // kept in the loaded map.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }

            } else if ("com.example.lgudjtrbru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.lgudjtrbru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lgudjtrbru.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.lgudjtrbru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lgudjtrbru.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename, so a result for any other name is dropped. Each
     * outcome clears the slot and then starts a pending load, so such a load waits until the save
     * before it has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lgudjtrbru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastSaveTime makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.lgudjtrbru.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.example.lgudjtrbru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.lgudjtrbru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A download is this service's when its AUDIO_CACHE_FILENAME equals currentFile; foreign
     * downloads are still handled when the current map has an entry for the uri. DOWNLOADED may
     * also be sent on to the updater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.lgudjtrbru.extra.AUDIO_CACHE_FILENAME");
            boolean isMine = (filename != null && filename.equals(currentFile));
            if ("com.example.lgudjtrbru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isMine || cacheMap.hasEntry(uri)) {
                        final String file = intent.getStringExtra("com.example.lgudjtrbru.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the uri again in case the download was started by another instance
                        // or for another file, so later release steps count it.
                        addDownloading(uri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.lgudjtrbru.extra.FROM_URI", uri);
                        broadcast.putExtra("com.example.lgudjtrbru.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.lgudjtrbru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isMine || cacheMap.hasEntry(uri)) {
                        final String file = intent.getStringExtra("com.example.lgudjtrbru.extra.TO_PATH");
                        // The flag set to true marks the file as stored, and the DOWNLOADED status
                        // then stamps a change for the next save.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.example.lgudjtrbru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent play = intent.getParcelableExtra("com.example.lgudjtrbru.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so autoplay silently
                                    // does nothing.
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the uri is removed, because isDownloading would report
                        // false afterwards and the count would never be released.
                        boolean countActive = isMine || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, file);

                        // When the last counted download ends, the map is saved if changed and the
                        // foreground notification is removed.
                        if (countActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When both tests pass, the current map was already updated above, and the
                    // updater also records the result in the map of the file named in
                    // AUDIO_CACHE_FILENAME.
                    if (!isMine) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.example.lgudjtrbru.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            Intent set = new Intent("com.example.lgudjtrbru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All the downloader's extras are copied, including AUTOPLAY and
                                // its intent, so the updater's SAVED broadcast can trigger
                                // playback; KEY and PATH carry the uri and path under the names
                                // the updater receiver reads.
                                set.putExtras(intent.getExtras());
                            }
                            set.putExtra("com.example.lgudjtrbru.extra.AUDIO_CACHE_FILENAME", filename);
                            set.putExtra("com.example.lgudjtrbru.extra.KEY", uri);
                            set.putExtra("com.example.lgudjtrbru.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, set);

                        }
                    }
                }
            } else if ("com.example.lgudjtrbru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isMine || cacheMap.hasEntry(uri)) {
                        final long progress = intent.getLongExtra("com.example.lgudjtrbru.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.example.lgudjtrbru.extra.TOTAL_BYTES", 0);
                        final String file = intent.getStringExtra("com.example.lgudjtrbru.extra.TO_PATH");
                        String displayName = "";
                        if (file != null) {
                            displayName = file;
                            // The file name after the last separator is shown, with a backslash
                            // fallback; for "music/a/track.mp3" the text is "track.mp3", and a
                            // path with no separator is shown whole.
                            int pos = file.lastIndexOf('/');
                            if (pos < 0) {
                                pos = file.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = file.substring(pos + 1);
                            }
                        }

                        // Byte counts are cast to int as the bar's maximum and position, and
                        // notify with the foreground id updates that same notification.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.lgudjtrbru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isMine || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        // As with DOWNLOADED, a foreign download not tracked here does not lower
                        // the count.
                        boolean removeActive = isMine || isDownloading(uri);
                        if (removeActive) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.lgudjtrbru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isMine || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("com.example.lgudjtrbru.extra.ERROR_MESSAGE");
                        // A downloader message is passed on without a FILE extra; without a
                        // message the generic error is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.lgudjtrbru.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.lgudjtrbru.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Releases the count like the other download outcomes, so a failed
                        // download does not keep the service in the foreground.
                        boolean removeActive = isMine || isDownloading(uri);
                        if (removeActive) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, keyed by KEY. The count is lowered only when the uri
     * is still tracked here, so updates for downloads this service never counted leave
     * activeDownloads alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String file = intent.getStringExtra("com.example.lgudjtrbru.extra.PATH");

                    // The AUTOPLAY extras copied into the updater request come back here, so
                    // playback starts once the other file's map has recorded the download.
                    final boolean autoplay = intent.getBooleanExtra("com.example.lgudjtrbru.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent play = intent.getParcelableExtra("com.example.lgudjtrbru.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Either way DOWNLOADED is broadcast; only a tracked uri is removed and its
                    // count released.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, file);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, file);
                    }
                }

            } else if ("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update releases a tracked download the same way, with a save
                    // when the count reaches zero.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.lgudjtrbru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lgudjtrbru.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // An update error is not broadcast; it only releases a tracked download's slot
                    // and count.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
