/*
 * Holds a list of AudioItems with a current index and moves forward or back through a play order
 * that is either list order or a cached random permutation, following the repeat mode.
 * PlaylistExpander builds a Playlist from parallel string arrays and replaces playlist-type
 * entries with the tracks parsed from M3U or PLS text. PlaylistLoader writes a Playlist to a
 * private JSON file and reads it back. Its volatile state reports progress and can be set to
 * CANCELLED by another thread to abandon a load.
 */
package com.ixlerel.dev7665.app175074;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index, a play order (list order, or a shuffled order while
 * shuffling) and a repeat mode.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistKind {AUTOMATIC}

    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * Shared by every playlist and created lazily; shuffle() calls initialize() first, so it is
     * set whenever a shuffle draws from it.
     */
    private static Random random;

    public String playlistId;
    public String name;
    public String folder;
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public String category;
    public String description;
    public String coverUrl;
    public String coverImage;
    /**
     * The arrays the list was built from, before playlist files were expanded.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * These are volatile so a change made on one thread is seen by advance() and playOrder() on
     * another. Switching back to SHUFFLE reuses the earlier shuffled order while its length still
     * matches.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex() stores only valid indexes or -1, and advance()
     * and playPrevious() store only values taken from the play order.
     */
    private volatile int currentIndex = -1;
    /**
     * A permutation of 0..size-1, null until shuffling first needs one.
     */
    private int[] shuffleOrder;

    Playlist(String playlistId, String name, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.name = name;
        // Copying keeps later changes to the caller's list out of this playlist.
        this.items = new ArrayList<>(items);
    }

    /**
     * Synchronized on the class so two first calls create a single Random.
     */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the resource arrays is a playlist file, which expansion replaces
     * with the tracks it lists.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Only indexes present in both arrays are checked, and a playlist-type entry with an empty
        // file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A row can be paused, stopped or restarted only when it is the current track.
     */
    public boolean canUse(int index) {
        // With no current track (-1), no row is usable.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the current track instead of throwing: with 3 items, 3 or -5
        // both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When the list holds duplicates, the first match is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so indexOfUri(null) finds the first item
            // without a uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, told by its id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        // The id and the length are compared before any item, so lists of different lengths are
        // rejected cheaply.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrderAs(Playlist other) {
        // Only the orders are compared, not the items. Two sequential lists of the same length
        // always match, and calling this may draw a shuffle for either list.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Draws a new shuffled play order.
     */
    public synchronized void shuffle() {
        initialize();
        int[] order = sequentialOrder();
        // Fisher–Yates: each position from the end swaps with a random position at or before it,
        // so every permutation is equally likely. For three items, i=2 picks j in 0..2 and then
        // i=1 picks j in 0..1.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. A track that ended plays again with ONE_TRACK;
     * past the last track the list wraps round with ALL_TRACKS and has no next track otherwise.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended by itself repeats, by leaving currentIndex as it is. A MANUAL
        // advance under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] order = playOrder();
        // Without a current track positionOf gives -1, so play starts at position 0. With order
        // [2,0,1] and current index 0, the position is 2 and the next index is 1.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            // Returning false leaves the last track current.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first track it wraps round with
     * ALL_TRACKS and stays on the first track otherwise.
     */
    public synchronized boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        // Without a current track this gives -2, so it lands on the last track with ALL_TRACKS and
        // on the first otherwise.
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            // Staying on the first track still returns true.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * When shuffling, this returns the cached array itself; it is synchronized because it may draw
     * a new one.
     */
    private synchronized int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequentialOrder();
        }
        // A missing order, or one whose length differs from the item count, is redrawn before use.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int[] sequentialOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the order; callers then start at position 0 or wrap.
        return -1;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails. Callers hand over
     * streams they opened and do not close them themselves.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from the four parallel arrays (files, titles, descriptions, track types).
     * An entry of playlist type is replaced by the tracks its M3U or PLS file lists, read from
     * the assets or over http(s).
     */
    public static class PlaylistExpander {
        /**
         * Matches PLS keys such as "File3=..." or "title3=..." in any case; group 2 is the number
         * that pairs a file with its title.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        private final Context context;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These are volatile so another thread can poll progress or call cancel() while
         * addTracks() runs.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        public String storageKey;
        public String className;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String category;
        public String description;
        public String coverUrl;
        public String coverImage;

        public PlaylistExpander(Context context) {
            this(context, null, null);
        }

        /**
         * This constructor uses the application context to open asset playlist files.
         */
        public PlaylistExpander(String playlistId, String name) {
            this(ActivityThread.currentApplication(), playlistId, name);
        }

        private PlaylistExpander(Context context, String playlistId, String name) {
            this.context = context;
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Runs on the calling thread and may open HTTP connections for remote playlist files,
         * which Android does not allow on the main thread. The files array sets the entry count:
         * missing titles and descriptions become "" and a missing type is looked up from null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            try {
                // A cancel takes effect before the next entry, and tracks already added stay in
                // items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addPlaylistFile(files[i], description);
                        } catch (IOException e) {
                            // A playlist file that cannot be read adds no tracks.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(title, description, files[i], type));
                    }
                }
            } finally {
                // done is set even when an exception escapes, so isPending() is false after any
                // run.
                running = false;
                done = true;
            }
            return this;
        }

        private void addPlaylistFile(String file, String description) throws IOException {
            // Stream URIs are fetched over HTTP; anything else is opened as an asset path.
            boolean remote = AudioItem.isStreamUri(file);
            String text;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                text = readText(context.getAssets().open(file));
            }
            String pendingTitle = null;
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            List<String[]> entries = new ArrayList<>();
            for (String raw : text.split("\\r?\\n")) {
                String line = raw.trim();
                Matcher pls = PLS_LINE.matcher(line);
                // The text after the first comma of an #EXTINF line titles the next plain entry:
                // "#EXTINF:-1,Jazz" gives "Jazz".
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (pls.matches()) {
                    // PLS lines are grouped by number in a TreeMap, so pairs come out in numeric
                    // order however the file orders them. Slot 0 holds the file and slot 1 the
                    // title.
                    int number = Integer.parseInt(pls.group(2));
                    String[] entry = plsEntries.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        plsEntries.put(number, entry);
                    }
                    entry["file".equalsIgnoreCase(pls.group(1)) ? 0 : 1] = pls.group(3).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && (line.contains("://") || !line.contains("="))) {
                    entries.add(new String[]{line, pendingTitle});
                    pendingTitle = null;
                }
            }
            // PLS entries come after all M3U entries. A PLS number with a title but no file line
            // is skipped below.
            entries.addAll(plsEntries.values());
            for (String[] entry : entries) {
                if (entry[0] == null || cancelled) {
                    continue;
                }
                String uri = entry[0];
                String parent = new File(file).getParent();
                // A relative entry in a remote list resolves against the list's URL, so "b.mp3" in
                // ".../dir/list.m3u" becomes ".../dir/b.mp3". In an asset list it is prefixed with
                // the list's folder.
                if (remote && !uri.contains("://")) {
                    uri = new URL(new URL(file), uri).toString();
                } else if (!uri.contains("://") && parent != null) {
                    uri = parent + "/" + uri;
                }
                // Without a title the last path segment names the track: ".../dir/b.mp3" gives
                // "b.mp3".
                String title = entry[1] != null ? entry[1] : uri.substring(uri.lastIndexOf('/') + 1);
                // Every track from one playlist file gets that entry's description, and its type
                // is chosen from its own resolved URI.
                items.add(new AudioItem(title, description, uri, AudioItem.isStreamUri(uri) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Created and not yet started.
         */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public Playlist build() {
            // An id given to the constructor wins over storageKey. The Playlist constructor copies
            // items, so a later addTracks() does not change a playlist already built.
            Playlist playlist = new Playlist(playlistId != null ? playlistId : storageKey, name, items);
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // These hold the arrays of the last addTracks() call only; an earlier call's arrays
            // are replaced.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.category = category;
            playlist.description = description;
            playlist.coverUrl = coverUrl;
            playlist.coverImage = coverImage;
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Volatile so another thread can set CANCELLED while load() runs.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; lastModified is the file's time. A CANCELLED state set meanwhile stops
         * the load and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // lastModified is recorded before parsing, so a failed parse still leaves it set.
            lastModified = file.lastModified();
            try {
                JSONObject json = new JSONObject(readText(new FileInputStream(file)));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancellation is checked for each track and again before publishing. A
                    // cancelled load returns without an exception, leaves the playlist as it was
                    // and keeps the state CANCELLED.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("uri"), AudioItem.TrackType.fromName(track.optString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // optString with a null fallback gives null for a missing key, matching save(),
                // whose putOpt calls leave null fields out.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException with state FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.coverUrl = json.optString("coverUrl", null);
                loaded.coverImage = json.optString("coverImage", null);
                loaded.files = toArray(json.optJSONArray("files"));
                loaded.titles = toArray(json.optJSONArray("titles"));
                loaded.descriptions = toArray(json.optJSONArray("descriptions"));
                loaded.trackTypes = toArray(json.optJSONArray("trackTypes"));
                if (state == LoadState.CANCELLED) {
                    return;
                }
                playlist = loaded;
                state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // Saving needs a playlist, given to the constructor or set by an earlier load().
                for (AudioItem item : playlist.items) {
                    // The type is written as its enum name, which load() maps back with fromName.
                    tracks.put(new JSONObject().putOpt("title", item.title).putOpt("description", item.description)
                            .putOpt("uri", item.uri).put("type", item.type.name()).putOpt("artist", item.artist)
                            .putOpt("album", item.album).putOpt("year", item.year));
                }
                JSONObject json = new JSONObject().putOpt("id", playlist.playlistId).putOpt("name", playlist.name)
                        .putOpt("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).putOpt("category", playlist.category)
                        .putOpt("description", playlist.description).putOpt("coverUrl", playlist.coverUrl)
                        .putOpt("coverImage", playlist.coverImage).putOpt("files", toJson(playlist.files))
                        .putOpt("titles", toJson(playlist.titles)).putOpt("descriptions", toJson(playlist.descriptions))
                        .putOpt("trackTypes", toJson(playlist.trackTypes)).put("tracks", tracks);
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // any earlier file untouched. Once opened, MODE_PRIVATE replaces the old contents.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // IOExceptions are rethrown as they are, and JSON errors are wrapped, so callers
                // deal with a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * The loader's work ended without a playlist to hand over.
         */
        public boolean isFinished() {
            return state == LoadState.FAILED;
        }

        private static JSONArray toJson(String[] values) {
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        private static String[] toArray(JSONArray array) throws JSONException {
            // A missing key gives null, as save() leaves null arrays out.
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
