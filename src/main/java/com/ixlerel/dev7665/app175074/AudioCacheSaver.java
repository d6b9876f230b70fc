/*
 * Persists a registered audio cache map. onHandleIntent looks the map up by the FILENAME extra
 * with AudioCacheService.getCache. write snapshots its entries and stores them as one JSON array,
 * and the result word is broadcast locally with the file name. AudioCacheUpdater uses the same
 * write and notification helpers, and AudioCacheLoader.read parses the format written here.
 */
package com.ixlerel.dev7665.app175074;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and reports
 * SAVED, CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground in onCreate, before the first intent is handled, so the save runs under
        // the cache notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification when the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            // A file name with no registered map is reported as ERROR, and no file is written.
            result = "ERROR";
        } else {
            try {
                write(map, getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(AudioCacheMap map, File file) throws IOException {
        List<CacheItem> items;
        // Entries are copied under the map's own lock, the one its setters hold, so building the
        // JSON and writing to disk do not block them.
        synchronized (map) {
            items = new ArrayList<>(map.items.values());
        }
        JSONArray entries = new JSONArray();
        try {
            for (CacheItem item : items) {
                // putOpt leaves out a null fileName or tempPath, which read's optString default
                // turns back into null. modified is stored so that mergeFrom can compare entries
                // later.
                entries.put(new JSONObject().put("key", item.key).putOpt("fileName", item.fileName)
                        .putOpt("tempPath", item.tempPath).put("present", item.present)
                        .put("progress", item.progress).put("downloadId", item.downloadId)
                        .put("state", item.state.name()).put("modified", item.modified));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The stream is opened without append, so the file is truncated and rewritten whole; close
        // runs in finally even when the write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The notification of the cache's foreground services, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
