/*
 * Applies one finished download to a named cache file and saves it. The map comes from
 * AudioCacheService.getCache, or from AudioCacheLoader.read when only the file exists, or is a new
 * empty map. It is then updated and written with AudioCacheSaver.write, and the reply broadcast
 * carries every extra of the request.
 */
package com.ixlerel.dev7665.app175074;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in that file, saves it and reports SAVED with the extras it was given, or
 * CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not from the FILENAME extra that the
        // loader and saver use.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read or created here is not registered, so the update reaches only the
                // file.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.defaultSize(), null);
            }
            // setTempPath comes first because it sets the entry's fileName from the path's last
            // segment, which getPath and getDownloadedPath then resolve. Each setter also stamps
            // modified with the current time, so a later mergeFrom prefers this entry.
            map.setTempPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is already updated at this point; cancellation only skips the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(map, file);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies KEY, PATH, AUDIO_CACHE_FILENAME and any other request extras, so receivers know
        // which download was recorded.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
