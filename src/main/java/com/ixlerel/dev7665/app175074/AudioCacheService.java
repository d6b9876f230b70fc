/*
 * Keeps one audio cache map as the current one and runs the work around it. Callers reach it
 * through the bound AudioCacheController methods or through started-service actions. It loads and
 * saves maps by filename through AudioCacheLoader and AudioCacheSaver, starts FileDownloader for
 * downloads, and hands downloads that belong to other cache files to AudioCacheUpdater. The
 * results of all four come back as local broadcasts, and the service answers with its own
 * AudioCache broadcasts. A static map from filename to AudioCacheMap lets any code in the process
 * look up a loaded map by name. Shared state ties this together: the current, loading, saving and
 * deferred filenames; the set of pending URIs; a foreground counter; and change and save
 * timestamps. onCreate must run first so the receivers exist before any helper service reports
 * back.
 */
package com.ixlerel.dev7665.app175074;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the private preferences file used only for the "not found" marks that markNotFound
     * writes and mergeCache reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix for those marks, so cache file "a.dat" is stored under "notfound_a.dat" with
     * value true.
     */
    private static final String PREFS_NOT_FOUND = "notfound_";

    /**
     * Carries every broadcast this service sends and receives, so none of them leave the app
     * process; it is set in onCreate and used by every broadcast helper.
     */
    LocalBroadcastManager localBroadcaster;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Time in milliseconds of the last SAVED result for the file being saved; isChanged compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change, on merges and on loads, so a later save is known to be
     * needed.
     */
    private long lastChangeTime;
    /**
     * Filename the map in cache belongs to; empty until selectCache picks a file, and downloads
     * are tagged with it.
     */
    private String currentFilename = "";
    /**
     * Filename whose load waits for a running save to finish; any saver result starts its loader
     * and clears it, and startLoader clears it when it starts the same file.
     */
    private String pendingFilename = "";
    /**
     * Filename whose loader is running; startLoader refuses to start it twice, and loader results
     * that name a different file are ignored. It is null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * URIs that were queued here or reported as downloading; it is created on first use and set
     * back to null once emptied, so isPending has to check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename whose save is running; a second save of the same name is dropped until a saver
     * result clears this.
     */
    private String savingFilename;
    /**
     * Number of downloads holding the service in the foreground; each one adds one when queued,
     * and downloader or updater results remove one.
     */
    private int foregroundCount;
    /**
     * Static, so it lives beyond one service instance; created on the first registration and
     * concurrent, since any thread in the process may call the public static accessors.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Optional outside observer that statusListener passes each status change on to, after
     * broadcasting it.
     */
    private StatusListener listener;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultSize() {
        return 1024;
    }

    /**
     * Attached to every map this service creates or adopts, so a deletion done inside the map
     * becomes a DELETED broadcast on success and an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built before onCreate runs; its status listener is attached in onCreate, so changes made
     * before then are not broadcast.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultSize(), deleteCallback);

    /**
     * Each call adds one to the count; startForeground with the same id replaces the one
     * notification, so three queued downloads show one notification and leave the count at 3.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map stored under a filename, or removes the entry when the map is null;
     * a null or empty filename is ignored, and the static map is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything was registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Marks a cache file so that later mergeCache calls skip it; apply writes to disk in the
     * background, and the in-memory value can be read at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set as the listener of the current map. Every status change updates lastChangeTime, so
     * isChanged turns true until the next successful save, and the change goes out as a
     * STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanged(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Registers the map under the filename before starting the saver, so it can be found by that
     * name. A repeat request for the file already being saved is dropped. A request for another
     * file replaces savingFilename, so results for the first file no longer match and are ignored
     * by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
                savingFilename = filename;
                // Started as a foreground service so the save can start even while the app is in
                // the background on newer Android versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the named file the current cache. If no map is registered for it yet, an empty one is
     * created and registered, and a loader is started to fill it. With merge true, entries of the
     * old current map are merged into the found or created map before it replaces the current one.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap found = getCache(filename);
        if (found == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultSize(), deleteCallback);
            // New maps report status changes here too, so loading them stamps lastChangeTime and
            // broadcasts changes.
            cache.listener = statusListener;
            // Carries the entries of the old map, such as downloads started before any file was
            // selected, into the new map when merging.
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            registerCache(filename, cache);
            // The new map starts empty, so its contents for this filename come from the loader;
            // the LOADED result is handled in AudioCacheLoaderReceiver.
            startLoader(filename);
        } else {
            // A map found in the registry may have been made elsewhere, so this service's
            // callbacks are attached before it becomes current.
            found.deleteCallback = deleteCallback;
            found.listener = statusListener;
            if (merge) {
                if (cache != null) {
                    // Skips merging a map into itself when the found map already is the current
                    // one.
                    if (found != cache) {
                        found.mergeFrom(cache);
                    }
                }
            }
            cache = found;
        }
        // Set last, after cache points at the map for this filename, so the two stay paired for
        // downloads and saves.
        currentFilename = filename;
    }

    /**
     * Called when the last foreground download finishes and in onDestroy; it starts a saver for
     * the current file only if a change came after the last save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent in place of a download when the entry exists and its file is on disk, with the same
     * FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toFile);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so at startup, with both times 0, nothing counts as changed; a change at
     * 2000 after a save at 1500 does.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder; the "audio_cache"
     * channel id matches the channel created in onCreate.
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
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name; an empty or null name is ignored by startSaver.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet ignores duplicates, so a URI added by both download and the DOWNLOADING broadcast
     * is stored once.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Each bind gets a new ServiceBinder built from this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and there a notification posted to a
        // channel that does not exist is not shown, so the channel is created before the first
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
            // Low importance, hidden on the lock screen and with no badge, lights or vibration, so
            // the download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listener below
        // is never attached to the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultSize(), deleteCallback);
        }
        cache.listener = statusListener;

        // Each receiver is registered only when it is null, and onDestroy sets each one back to
        // null, so a receiver is not registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // A new saver receiver starts with no save in progress, so the first startSaver
                // for any file goes through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // The same for loads: an empty name lets the first startLoader for any file go
                // through, and a stray result whose filename is empty is still refused in the
                // receiver.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper result can change state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save of the current map if it changed; the saver runs as its own service,
        // so the save does not depend on this instance.
        saveIfChanged();
        // The map may stay in the static registry, so its callbacks are cleared to stop it calling
        // into this destroyed service.
        if (cache != null) {
            cache.listener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles the started-service actions. START and SET_ITEM only make sure the service is
     * running. START_NOT_STICKY means the system does not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
            // With no filename given, SAVE_CACHE and LOAD_CACHE use the current file; if that is
            // empty too, the empty name makes startSaver or startLoader do nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and nothing changed since the last save, the saver is not
            // started.
            if (onlyIfChanged) {
                if (!isChanged()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(filename);
        } else if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY", false);
            // The PendingIntent goes on to the downloader, whose DOWNLOADED result fires it when
            // autoplay is on.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev7665.app175074.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * onUnbind returns true below, so the system calls onRebind instead of onBind when clients
     * bind again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts AudioCacheLoader for a filename unless that same file is already loading; the result
     * comes back to AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A load that was waiting for a save no longer needs to be started by the saver
                // receiver.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The progress and state setters go to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public void setProgress(String uri, int downloadId, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(uri, downloadId, state);
        }
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT, matching the filters this service uses
     * for its own incoming broadcasts.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toFile);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toFile);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used where a loader, saver or
     * downloader failed without detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error naming the key or file with a readable message, used when a file deletion fails.
     */
    final void broadcastError(String fileName, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toFile);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum constant name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastChanged(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.STATUS", state.name());
        intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void setDownloaded(String uri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, isDownloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or was queued. It returns
     * false when there is no cache, the URI is empty, or the device is offline. Only a queued
     * download raises the notification, so each raise of foregroundCount has a downloader result
     * that lowers it.
     */
    @Override
    public boolean download(String uri, boolean overWrite, boolean autoPlay, final PendingIntent autoPlayIntent) {
        // Checked first, so asking again for a download that is already queued or running starts
        // nothing new and reports success.
        if(isPending(uri)){
            return true;
        }

        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // Only when overwrite is off is an existing entry reused, and only when its file
                // is still on disk; an entry whose file was removed falls through and is
                // downloaded again.
                if (!overWrite && cache.hasEntry(uri)) {
                    String filename = cache.getPath(uri);
                    if (new File(filename).exists()) {
                        cache.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, filename);
                        return true;
                    }
                }

                // The foreground notification goes up before the downloader starts and before any
                // state change, so the count covers this download from its first broadcast.
                if (NetworkState.isOnline()) {
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setState(uri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if missing, so the downloader can write the
                    // temp file and the final path into it.
                    new File(cache.getDirectory()).mkdirs();
                    String filename = cache.getTempPath(uri);
                    cache.setTempPath(uri, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", uri);
                    // TO_PATH is the final path of the entry, while the temp path stays recorded
                    // in the map.
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", cache.getPath(uri));
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY", autoPlay);
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // Tags the request with the current cache file, so FileDownloaderReceiver can
                    // tell whether a later result belongs to the current map or to another file.
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.OVERWRITE", false);

                    // A reply of type text/html is refused, so an HTML page served in place of
                    // audio is not saved as the file.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixlerel.dev7665.app175074.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                    // Recorded as pending only after the downloader is started, so isPending
                    // blocks a repeat from then until a result removes it.
                    addPending(uri);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent a cancel; the downloader's CANCELLED broadcast
     * then sets the state and lowers the foreground count.
     */
    @Override
    public void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cache.getState(uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.ixlerel.dev7665.app175074.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", uri);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the entry exists, before the file is gone. On disk the file is
     * deleted in the background and the outcome is broadcast. A file already missing is reset at
     * once, and an entry with an empty path is left unchanged.
     */
    @Override
    public boolean delete(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (cache.hasEntry(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the entry stays in the map, but marked as not
                                // downloaded and READY, so it can be downloaded again.
                                if (success) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The getters below answer from the current map and fall back to an empty string, an empty
     * item or false when there is none.
     */
    @Override
    public String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public CacheItem getItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean contains(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String uri) {
        if(cache != null) {
            return cache.hasEntry(uri);
        }
        return false;
    }

    @Override
    public String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Loads another cache file so its entries can be folded into the current map. The loader gets
     * MERGE_AND_DELETE, and its result is handled in AudioCacheLoaderReceiver. Files marked not
     * found and the current file are skipped.
     */
    @Override
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean wasSearched = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                wasSearched = prefs.getBoolean(PREFS_NOT_FOUND + filename, false);
            }
            if (!wasSearched) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
                    intent.putExtra("com.ixlerel.dev7665.app175074.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Does nothing for the current file. With no file chosen yet, it switches and merges, so
     * entries gathered so far move into the new map. Otherwise it registers and saves the current
     * map before switching without a merge. With no current map, it switches at once.
     */
    @Override
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }

    /**
     * True only for a non-null URI in the pending set; an absent set counts as empty.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads whose cache file was not
     * current. When the URI is still pending, it finishes the foreground count for downloads that
     * FileDownloaderReceiver did not count down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toFile = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.PATH");

                    // The autoplay extras come from the downloader's broadcast, whose extras were
                    // copied onto the updater request, so playback starts only once the other file
                    // records the download.
                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A pending URI is removed and counts down the foreground; one that is not
                    // pending still gets a DOWNLOADED broadcast but leaves the count alone.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toFile);
                        --foregroundCount;
                        // Clamped at zero so a surplus result cannot leave the count negative; at
                        // zero the map is saved if it changed and the notification is removed.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toFile);
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater only release the pending URI and the
                // foreground count; no broadcast is sent for them here.
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. Plain loads are accepted only for the current file. Merge loads fold
     * the loaded map into the current one and retire the other file. Cancel and error are reported
     * only for the file that startLoader is tracking.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    boolean changed = false;

                    // merge the loaded cache into the current one, then delete its file
                    if (!filename.equals(currentFilename)) {
                        // The merge runs only if a map is registered under the loaded filename;
                        // otherwise nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap found = getCache(filename);
                        if (found != null) {
                            found.deleteCallback = deleteCallback;
                            found.listener = statusListener;
                            // The current map's entries are merged into the loaded map, which then
                            // takes the place of the current map under the current filename.
                            if (found != cache) {
                                if (cache != null) {
                                    found.mergeFrom(cache);
                                }
                            }
                            cache = found;
                            registerCache(currentFilename, cache);

                            // The merged file is deleted from app-private storage and marked not
                            // found, so mergeCache will not load it again; its registry entry is
                            // dropped as well.
                            File cacheFile = getFileStreamPath(filename);
                            String cacheFilePath = cacheFile.getAbsolutePath();
                            if(cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(cacheFilePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }
                            changed = true;
                        }
                    }

                    // Stamping the change time makes the next saveIfChanged write the merged map
                    // under the current filename.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load for a file that is no longer current is ignored. For the current
                    // file, switchCache takes the map now registered under the name and merges the
                    // entries held so far into it.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked so it is not searched again; for a
                // plain load, only the tracked file gets an error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are dropped without a broadcast; failed plain loads report an
                // error only for the tracked file.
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
     * Handles saver results for the file in savingFilename only. Each outcome clears it and then
     * starts any load that was waiting for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error
                    // isChanged still reports the unsaved change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to the current map when it is tagged with
     * the current filename or its URI is in the current map. Finished downloads tagged for another
     * file are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI here also covers downloads that were not queued through
                        // download, so isPending blocks duplicates of them.
                        addPending(uri);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }

            if ("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String toFile = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH");

                        cache.setDownloaded(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the URI is removed from the pending set, since the
                        // removal would make isPending false and the count would not go down.
                        boolean doForegroundCount = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toFile);
                        if (doForegroundCount) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded in that file
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    final Intent jobIntent = new Intent("com.ixlerel.dev7665.app175074.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        jobIntent.putExtras(intent.getExtras());
                                    }
                                    jobIntent.putExtra("com.ixlerel.dev7665.app175074.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    jobIntent.putExtra("com.ixlerel.dev7665.app175074.extra.KEY", uri);
                                    jobIntent.putExtra("com.ixlerel.dev7665.app175074.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, jobIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        long progress = intent.getLongExtra("com.ixlerel.dev7665.app175074.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev7665.app175074.extra.TOTAL_BYTES", 0);
                        String title = "";
                        String filename = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH");
                        if (filename != null) {
                            // Only the last path part is shown, taken after the last '/' or else
                            // the last '\\', so "/data/cache/song.mp3" shows as "song.mp3"; a name
                            // without a separator is shown whole.
                            int sepIndex = filename.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = filename.lastIndexOf('\\');
                            }
                            if (sepIndex >= 0) {
                                filename = filename.substring(sepIndex + 1);
                            }
                            title = filename;
                        }
                        // Both byte counts are cast to int for the determinate progress bar, and
                        // the reused builder keeps the title and icon set earlier.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        // Only downloads tagged for the current file or still pending count down
                        // the foreground; others just get the CANCELLED state.
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                        boolean doForegroundCount = isCurrent || isPending(uri);
                        if (doForegroundCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on in an ERROR broadcast without
                        // a FILE extra; without one, the generic error is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev7665.app175074.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev7665.app175074.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean doForegroundCount = isCurrent || isPending(uri);
                        if (doForegroundCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
