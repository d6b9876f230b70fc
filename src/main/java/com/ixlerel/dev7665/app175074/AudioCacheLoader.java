/*
 * Loads a saved audio cache map in the background. onHandleIntent takes the FILENAME extra, and
 * read parses the JSON array that AudioCacheSaver.write produced into a fresh AudioCacheMap. The
 * map is registered only if the service was not destroyed meanwhile. The outcome goes out as a
 * local broadcast whose action ends in the result word, with the file name and the
 * MERGE_AND_DELETE flag passed back unchanged so the receiver can decide what to do with the map.
 * AudioCacheUpdater also calls read directly.
 */
package com.ixlerel.dev7665.app175074;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers the map it holds with
 * AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";
    /**
     * Set in onDestroy on the main thread and read on the worker thread that runs onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            File file = getFileStreamPath(filename);
            // An absent file is reported as FILE_NOT_FOUND rather than ending in an IOException
            // and ERROR.
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = read(file);
                // Checked after the read, so a service destroyed during parsing never registers
                // its map.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            }
        } catch (IOException | RuntimeException e) {
            // A state name that is not in CacheState makes valueOf throw IllegalArgumentException,
            // which ends here as ERROR, the same as malformed JSON.
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, result LOADED gives the action
        // "com.ixlerel.dev7665.app175074.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map a cache file holds (written by AudioCacheSaver.write).
     */
    static AudioCacheMap read(File file) throws IOException {
        // The map gets the default size and no delete callback or listener. Entries go straight
        // into items, bypassing entry() and changed(), so their modified stamps stay as saved,
        // nothing is evicted while loading and nobody is notified.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        try {
            JSONArray entries = new JSONArray(Playlist.readText(new FileInputStream(file)));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.key = entry.getString("key");
                item.fileName = entry.optString("fileName", null);
                item.tempPath = entry.optString("tempPath", null);
                item.present = entry.optBoolean("present");
                item.progress = entry.optInt("progress");
                item.downloadId = entry.optInt("downloadId");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.modified = entry.optLong("modified");
                // write stores entries in the access order it saw, so putting them back in file
                // order rebuilds the same least-recently-used order.
                map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
