package com.ixlerel.dev7665.app175074;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads of stream tracks into the cache directory,
 * their entries and states, and the choice of the cache file.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * The implementation calls this after each change to an entry, with the state read under
         * the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * Keys and uris are the same value, a track's URI, in every method here.
     */
    void cancelDownload(String uri);

    boolean contains(String key);

    boolean delete(String uri);

    boolean download(String uri);

    boolean download(String uri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getDirectory();

    String getFileName(String key);

    CacheItem getItem(String key);

    String getPath(String key);

    boolean isCached(String uri);

    void mergeCache(String filename);

    void selectCache(String filename);

    void setDownloaded(String uri, boolean isDownloaded);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int downloadId, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);
}
