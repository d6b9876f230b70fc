package com.ixlerel.dev7665.app175074;

/**
 * One entry of an audio cache: a stream URI, its file in the cache directory and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public String fileName;
    public String tempPath;
    /**
     * The file is downloaded.
     */
    public boolean present;
    public int progress;
    public int downloadId;
    public CacheState state = CacheState.NONE;
    /**
     * When the entry last changed, in wall-clock millis; merging keeps the newer entry.
     */
    public long modified;

    /**
     * A fresh entry: state NONE, not present, progress and modified 0, every string null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
