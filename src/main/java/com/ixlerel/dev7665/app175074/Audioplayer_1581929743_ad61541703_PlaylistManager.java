/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, which
 * handles one intent at a time on a worker thread. Each step sets a status that is kept in a field
 * and also written to shared preferences, so other components can query it through the static
 * readers. Each outcome is announced through a local broadcast carrying the file name, playlist id
 * or status name. The current playlist lives in a static field: a load or an expansion replaces
 * it, and expansion and save read it, so a load must succeed before either has anything to act on.
 * A cancel intent is caught in onStartCommand, ahead of the queue, and marks the loader, the
 * expander and the service as cancelled.
 */
package com.ixlerel.dev7665.app175074;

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

public class Audioplayer_1581929743_ad61541703_PlaylistManager extends IntentService {
    /**
     * Extra keys shared with callers and receivers. The four resource id extras name string-array
     * resources read during expansion, and STATUS carries a PlaylistStatus name.
     */
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.STATUS";
    /**
     * Actions this service accepts. ACTION_CANCEL is acted on in onStartCommand and the others in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcast manager. getActionPrefix returns the
     * common prefix of these and the request actions, but not of the EXTRA keys, which lack the
     * class-name segment.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile. The static checks read the persisted copy in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. onStartCommand and onDestroy reach into it from the
     * main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent and never reset, so once it is set every later load or expansion
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1581929743_ad61541703_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super(Audioplayer_1581929743_ad61541703_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast goes through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Otherwise a loader that is still loading or saving is
        // marked cancelled so later checks treat it as abandoned.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // The status is set before the file name is checked, so an invalid name moves it from
            // LOADING straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A value of 0 or less turns off the staleness check in loadPlaylist.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after loading has returned. A loader that was cancelled
            // while loading is reported as a cancelled load, not as a success.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes current only on success, so a failed or cancelled
                // load keeps the previous one for later EXPAND and SAVE requests.
                setCurrentPlaylist(playlist);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here is whatever loadPlaylist left, for example NOT_FOUND or STALE,
                // so receivers can tell why nothing loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.playlistId;
            // All four ids must name string-array resources. The default of 0 names none, and
            // getStringArray throws for an id it cannot resolve.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist result = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else {
                if (playlist == null) {
                    result = null;
                } else {
                    Resources res = getResources();

                    if (res == null) {
                        result = null;
                    } else {
                        // A fresh expander is created for each request and stored in the field so
                        // that a cancel arriving on the main thread can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

                        if (playlistExpander == null) {
                            result = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.files = playlist.files;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.trackTypes = playlist.trackTypes;

                            result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // This is checked after build returns, so a cancel that lands during addTracks
            // discards the result and the current playlist stays unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the result becomes current and before the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(result);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(result);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // The save runs on the same worker thread, so EXPANDED is overwritten by SAVING
                // and then by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. If nothing has loaded it is null, and
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches work already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels an expander that is
            // still running or pending.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This returns null when the file is missing, when reading fails, when the data is stale, or
     * when the loader was cancelled or finished without a result during load. Each case leaves its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is read before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A loader that is cancelled or already finished yields no playlist and sets no
                // status here, so the status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFinished()) {
                    boolean stale = false;

                    if (maxAgeMillis > 0) {
                        // Check if the playlist is stale, a.k.a. out-of-date.
                        long playlistAge = now - playlistLoader.lastModified;
                        // With a max age of one day, a file modified 25 hours ago gives an age of
                        // 90,000,000 ms, which is over 86,400,000, so it is stale. A modification
                        // time in the future gives a negative age and is also stale.
                        stale = (playlistAge < 0 || playlistAge > maxAgeMillis);
                    }

                    if (!stale) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and before the playlist becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This loader replaces any left from a load. onDestroy leaves it alone because the status
        // is SAVING, but a cancel intent still marks it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        } else {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which step failed, such as ERROR_LOADING or
        // CANCELLED_EXPANDING. File name and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status persisted by setStatus, so callers see the last step even after the service
     * has stopped. Returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preference file and key as saveStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }

        return result;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581929743_ad61541703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a load started this way accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and writes through to preferences with commit, which blocks until the
     * value is stored, so the static checks see each step as soon as it is set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
}
