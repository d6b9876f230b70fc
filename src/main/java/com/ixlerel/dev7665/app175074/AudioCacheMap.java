package com.ixlerel.dev7665.app175074;

import android.app.ActivityThread;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, by URI, most recently used last. Their files lie in a directory
 * under the app's files, named after the URI. Past its size the least recently used entry is
 * dropped and its file deleted, which is reported to deleteCallback. Every change is reported to
 * listener. Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * The "no cache" value, compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each is read once into a local before being called, so another thread may replace it at any
     * time.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheController.StatusListener listener;
    private final int size;
    /**
     * Access order: get and put both move the entry to the end, so the first key is always the
     * least recently used. Even plain reads reorder the map, which is why they hold the lock.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The entry has a file in the cache directory (downloaded or being downloaded).
     */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        // An entry can exist with no fileName, e.g. one that only had its progress or state set.
        return item != null && item.fileName != null;
    }

    /**
     * The map tracks this URI, with or without a file.
     */
    public synchronized boolean contains(String key) {
        // A null key is never contained.
        return key != null && items.containsKey(key);
    }

    /**
     * The entry, or an empty one when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null, so callers can read state and present directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null) {
            return item.fileName;
        }
        // Example: a URI ending in "/My Song.mp3" gives the hex of key.hashCode(), then
        // "_My_Song.mp3". The hash prefix keeps apart URIs that end in the same name. A key
        // without '/' is used whole.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public String getPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /**
     * The file of the URI's finished download, or null when it has none.
     */
    public String getDownloadedPath(String key) {
        String path = getPath(key);
        // Both the flag and the file must hold; a flagged entry whose file has gone reads as not
        // downloaded.
        return getItem(key).present && new File(path).exists() ? path : null;
    }

    /**
     * Where a download of the URI is written: its own file in the cache directory.
     */
    public String getTempPath(String key) {
        return getPath(key);
    }

    public void setTempPath(String key, String path) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.tempPath = path;
            // Only the last segment of path is kept, so later lookups resolve the file in
            // getDirectory whatever directory path named.
            item.fileName = new File(path).getName();
        }
        // Called outside the lock, so the listener and delete callback may call back into this
        // map.
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).present = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    public void setProgress(String key, int downloadId, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.downloadId = downloadId;
            item.state = state;
        }
        changed(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    /**
     * Takes over each entry of the other map that this one lacks or holds in an older form.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map is copied under its own lock, then this lock is taken per item. The two
        // locks are never held together, so merging in both directions cannot deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others) {
            synchronized (this) {
                CacheItem mine = items.get(item.key);
                // Newer wins; on equal modified times this map keeps its entry.
                if (mine != null && mine.modified >= item.modified) {
                    continue;
                }
                // The other map's CacheItem object itself is stored, so after this both maps hold
                // the same instance.
                items.put(item.key, item);
            }
            changed(item.key);
        }
    }

    /**
     * Caller must hold this map's lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        // Every write stamps modified, which mergeFrom compares.
        item.modified = System.currentTimeMillis();
        return item;
    }

    private void changed(String key) {
        List<CacheItem> evicted = new ArrayList<>();
        CacheItem.CacheState state;
        synchronized (this) {
            // Read before trimming, so the reported state is the entry's own even when it is the
            // one evicted.
            state = getItem(key).state;
            while (items.size() > size) {
                String eldest = items.keySet().iterator().next();
                evicted.add(items.remove(eldest));
            }
        }
        for (CacheItem item : evicted) {
            // An evicted entry without a file has nothing to delete and is not reported.
            if (item.fileName != null) {
                File file = new File(getDirectory(), item.fileName);
                // A file already missing counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(item.key, file.getPath(), deleted);
                }
            }
        }
        AudioCacheController.StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }
}
