/*
 * An IntentService that runs playlist load, expand and save requests on its worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Loading reads a file
 * through a PlaylistLoader, rejects it as stale when it is older than a maximum age, and keeps the
 * result in a static field. Expanding builds a new playlist from that stored playlist plus four
 * string-array resources, and can then save it; saving writes the stored playlist. Each status
 * change is also written to shared preferences, so the static helpers can read the current state
 * from any context. Cancel requests are acted on in onStartCommand on the main thread, setting
 * flags that the worker checks after loading or expanding.
 */
package com.ixlerel.dev7665.app175074;

import static com.ixlerel.dev7665.app175074.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service does the playlist file operations (load/expand/save) in a background thread.
 */
public class Audioplayer_1581927605_8faca3a6fc_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread.
     */
    private static final String TAG = "Audioplayer_1581927605_8faca3a6fc_PlaylistManager";

    /**
     * Shared by the actions, the broadcasts and the preferences file name; getActionPrefix returns
     * it with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev7665.app175074.Audioplayer_1581927605_8faca3a6fc.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so they stay inside this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays used by the expand action; each is read with a default of 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist; the expand and save actions read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Each change to status is mirrored into preferences
     * by setStatus.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request, it stays true for the rest of this instance's life, so a later
     * load or expand on the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = ACTION_PREFIX;

    public Audioplayer_1581927605_8faca3a6fc_PlaylistManager() {
        super(TAG);
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, because that test needs maxAgeMillis
     * > 0. An intent without this extra instead gets a one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581927605_8faca3a6fc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader is neither cancelled nor finished after load and
     * the age test passes. Otherwise it returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // Taken before the load, so the time spent reading the file does not count toward its
            // age.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.isFinished()) {
                return playlist;
            }

            long fileAgeInMs = now - fileTask.lastModified;

            // Example: maxAge 86,400,000 (one day) and a file modified two days ago gives an age
            // of 172,800,000, which is larger, so the result is STALE and null. A negative age,
            // with the modified time after now, is also treated as stale.
            if ((maxAgeMillis > 0) && (fileAgeInMs < 0 || fileAgeInMs > maxAgeMillis)) {
                setStatus(STALE);
                return playlist;
            }

            playlist = fileTask.toPlaylist(this);
            setStatus(FRESH);
            // AudioService is told before onHandleIntent sends its loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from saveStatus as enum
     * names, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the playlist that later expand and save actions use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
     * null filename is left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, filename);
            setStatus(SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audioplayer_1581927605_8faca3a6fc_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audioplayer_1581927605_8faca3a6fc_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is marked cancelled unless a save is in progress, so a save in progress can
     * finish writing its file. A running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Don't cancel task if saving
        if (status != SAVING &&
                fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; buildLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // replaces whatever status the load set with CANCELLED_LOADING and sends an
                    // error broadcast instead of a loaded broadcast.
                    if (cancelled || ((fileTask != null && fileTask.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion needs a playlist already loaded or set. It is copied to a local so
                // that a concurrent setLoadedPlaylist cannot swap it mid-build.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.playlistId;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false, and is later
                // rejected by savePlaylist with ERROR_SAVING. Only an empty string skips the save.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand or onDestroy can cancel it while the
                        // tracks are being added.
                        expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                        if (expander != null) {

                            String[] trackFiles = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);

                            // Bring over other info from the loaded playlist
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.coverUrl = playlist.coverUrl;
                            expander.coverImage = playlist.coverImage;

                            final Playlist newPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescs, trackTypes)
                                    .build();
                            expandedPlaylist = newPlaylist;
                        }
                    }
                }

                // A cancel that arrives during the build is reported as CANCELLED_EXPANDING even
                // if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(EXPANDED);

                    // AudioService is told first. loadedPlaylist is then replaced, so later expand
                    // or save actions work on the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                    broadcastManager.sendBroadcast(localIntent);

                    // The save runs after the expanded broadcast, moving status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist. The first write lets isSavingOrExpanding
                // report SAVING even when savePlaylist rejects its input.
                setStatus(SAVING);
                final Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand
            }
        }
    }

    /**
     * The status name comes from the field at send time. The filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander while the worker is busy. The super call still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any context without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }
}
