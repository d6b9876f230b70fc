/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and time labels. Playback is driven by intents sent to AudioService, and
 * the activity also binds to that service to read its state directly. The playlist is either built
 * at once from resource arrays or, when those arrays are expandable, loaded, expanded and saved by
 * the PlaylistManager service, whose results come back as local broadcasts. onStart binds the
 * player and cache services and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Each row's context menu can set a track as ringtone, notification or alarm
 * sound after permission prompts, share it, drive the audio cache, or open a track-info dialog
 * filled by background tasks. PlaylistCacheSyncTask reconciles cache entries with files on disk
 * and with the player's state.
 */
package com.ixlerel.dev7665.app175074;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. onCreate wires the buttons and setupAdapter passes
 * this instance to the adapter, so onClick, onItemClick and onCreateContextMenu are reached
 * through those two paths.
 */
public class Audioplayer_1581929743_ad61541703
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity and consulted only by isParentReachable, which
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentCheck parentCheck = new AndromoActivity.ParentCheck();
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getDefaultAccent, and the share
     * paths pass it to AppInfo.getLabel when no track text is available.
     */
    int accentColor = -1;
    /**
     * Mirrors the last text passed to setTrackTitle and is saved in instance state. refreshSeekBar
     * and AudioServiceReceiver compare it with the no_track string to decide whether the title may
     * be overwritten or blanked.
     */
    private String statusText;
    /**
     * A set-as-sound request waiting on a permission answer, with -1 meaning none. The type uses
     * the menu codes 1 (ringtone), 2 (notification) and 3 (alarm); requestSetAs and
     * onRequestPermissionsResult turn 3 into the sound type 4 that setAsSound and getTypeName
     * expect.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the visible text
     * instead of queuing more toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Start values only; applyThemeColor recomputes both colors from the toolbar theme or the
     * swatch color before the controls are tinted.
     */
    private int iconColor = -536870913;
    private int dimmedIconColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is true from onServiceConnected until disconnect or the unbind in onStop.
     * serviceBinding marks a bind request in flight, so onStart and playTrack do not issue a
     * second bind while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private AudioCacheController cacheController;
    /**
     * Feature switches that decide which context-menu entries appear and which selected entries
     * act. All start true and nothing in this class changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The inflated content view of dialog 2, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * State of the track-info dialog. All of it is saved in onSaveInstanceState and read back in
     * onCreate so the dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable; a non-null value on restore makes onCreate reload the playlist with no age
     * limit.
     */
    AudioItem pendingInfoItem;
    /**
     * The background fetch currently running. It is cancelled when dialog 3 is cancelled and in
     * onDestroy, and cleared by every completion path.
     */
    InfoLoadTask infoLoadTask;
    /**
     * The last stream uri whose status page could not be used. It is written by
     * StationInfoListener.onStatus and read by isNewBadHtml, so later info requests for that
     * stream skip the network fetch; volatile because writer and reader need not share a thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track arrays must be expanded by PlaylistManager. It controls loading
     * in onCreate, saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification. It is consumed once,
     * by the service connection or setupAdapter, whichever finds both a playlist and a service.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when needRefreshAction is false.
     * refreshPending records a refresh that started before the item existed so onCreateOptionsMenu
     * can show it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Whether the menu keeps its refresh action. It is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When it matches the service's playlist, the service's instance is
     * adopted so both sides share index and shuffle order.
     */
    private Playlist playlist;
    private AudioCacheController unusedController;
    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * blinkVisible alternates on every tick, so the current-time label flashes while playback is
     * paused. hideBlink stops the timer and forces the label visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so a tick before that lookup does
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int lastRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority
     * over startPlayback and is cleared after its single use.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding started by onStart or playTrack and reconciles the
     * service's playlist with this activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder wraps a reference to the service; the result is null-checked below before
            // use.
            audioService =
                    (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;
            // Called first so the seek bar, times and title reflect the service as soon as it is
            // reachable.
            refreshSeekBar();
            // A service already paused on this playlist resumes the flashing time label that the
            // Paused broadcast would otherwise have started.
            if (audioService != null &&
                    isPlayingCurrent() &&
                    audioService
                            .getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists: an empty service playlist gets ours without autoplay,
            // while an equal one replaces ours so position and shuffle order come from the
            // service, and the adapter is repointed at it. Any other service playlist is left
            // alone.
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The explicit track wins over the generic start flag, and both are cleared, so
                // the launch request plays at most once. If the playlist is still loading, the
                // request waits for setupAdapter instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            // The icons come from the saved preferences through getShuffleMode and getRepeatMode,
            // so they are right even when the service's own modes differ.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding made in every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;
            // The cache file is selected before the per-activity file is merged into it; the sync
            // task started next reads the merged state.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1581929743_ad61541703_cache.dat");
            // A new task is needed per bind because an AsyncTask can execute only once. It gets
            // the activity through a field rather than an outer reference because it reads the
            // activity's fields from its worker thread.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1581929743_ad61541703.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheController is only ever cleared here.
            cacheController = null;
        }
    };
    /**
     * Created during construction on the thread that builds the activity, so posted runnables such
     * as the dialog work in showTrackInfo run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop on its own. refreshSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00 in the label.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Posted on the seek bar, so the poll follows that view; onStop nulls the
                    // field and a later refreshSeekBar starts a fresh loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with any year, album and artist in parentheses
     * joined by ", ", then a space and the uri if the item has one. For title "Song", year "1999",
     * no album and artist "Band" this gives "Song (1999, Band)". An item with no title uses its
     * uri alone, and a null item gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildTitleText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The parentheses appear only when at least one of year, album or artist is
                // non-empty, so a bare title stays as it is.
                if (hasYear || hasAlbum || hasArtist) {
                    String titleText = title + " (";
                    if (hasYear) {
                        titleText += year;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                    }
                    title = titleText + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The text is formatted into the listening_to resource even when empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then runs it at once if storage write permission is held.
     * Otherwise it shows a rationale dialog or asks the system directly, using the menu type as
     * the request code so onRequestPermissionsResult sees 1, 2 or 3.
     */
    private void requestSetAs(int type, int position) {
        // Set before any branch so the permission and settings callbacks know which item and sound
        // type to finish.
        this.pendingType = type;
        this.pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Menu type 3 (alarm) becomes sound type 4, the code getTypeName and setAsSound use
            // for alarms.
            switch (type) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared only on this immediate path; the other paths leave the request pending for a
            // callback.
            this.pendingType = -1;
            this.pendingIndex = -1;
        } else {
            // True when the user has declined before. The rationale dialog's OK repeats the
            // request, and its cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Every path except the positive one drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, matching
                                        // the direct request below.
                                        ActivityCompat.requestPermissions(Audioplayer_1581929743_ad61541703.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult under request code type (1, 2
                // or 3).
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks PlaylistManager to read the saved playlist file. maxAge is in milliseconds, and the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestLoad(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1581929743_ad61541703_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581929743_ad61541703" +
                        "_playlist.json");
        // A value of 0 is passed while track info is shown or being fetched, and
        // DateUtils.DAY_IN_MILLIS otherwise.
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Ends a station-info fetch. It clears the task bookkeeping at once, then on the handler's
     * thread closes the progress dialog, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoLoadTask = null;
        pendingInfoItem = null;
        // The UI work is posted because callers can be task callbacks or listeners whose thread is
        // not fixed here.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference as a sentinel for no station
                    // data, giving only the title and no station status block.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String online = getString(
                                trackInfo.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.totalListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(
                                R.string.metadata_bitrate, trackInfo.bitrate);
                        // With a description the title field becomes the title, a blank line and
                        // the description; for title "Live" and description "News" that is "Live",
                        // an empty line, then "News".
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online status,
                        // current/total listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                online + lineSeparator + currentListeners + lineSeparator +
                                        peakListeners + lineSeparator + maxListeners + lineSeparator +
                                        bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, refreshes the icon,
     * persists it and optionally toasts. The menu paths pass null, so they change the mode without
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Entering SHUFFLE reshuffles; going back to SEQUENTIAL only changes the flag, and the
            // Playlist decides how the flag changes order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                this.audioService != null ?
                        this.audioService.getPlaylist() :
                        null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when it is not already in the same order as
            // ours. When both fields hold the same adopted instance, the shuffle above already
            // reordered it and a second shuffle would change the order again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrderAs(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the saved mode is in place before getShuffleMode reads
        // it back, for example in onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // showToast checks for an empty message as well; this guard skips the call.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable at full icon color; every other mode sets the shuffle
     * drawable with the dimmed color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same flow as setShuffleMode, but the service is told directly through setRepeatMode and
     * nothing is reordered. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending
     * tinted with iconColor; OFF and any other mode use the repeat drawable dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the SRC_IN filter at the end of the method, so
                    // the ALL_TRACKS icon ends up in iconColor.
                    color = DisplayUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = iconColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // One shared tint step for the three named modes; the default branch tints itself and
            // returns before reaching it.
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener and are told apart by the which argument, while
     * cancelListener covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play or pause is visible: pause only while playing and the service holds this
     * playlist, and play otherwise. Both views are looked up lazily and skipped if absent.
     */
    private void updatePlayControls(boolean playing) {
        boolean isCurrent = playing && isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream recorded as having no usable
     * status page; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From API 23, writing system sound settings needs a grant made on the system settings screen.
     * After confirmation that screen opens for this package with request code 50, and
     * onActivityResult re-checks and resumes the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev7665.app175074"));
                                // Request code 50 is the one onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. Both
     * callers assign the new list to this.playlist before calling, so this.playlist and refreshed
     * are the same object here. With no service playlist the new list is handed over directly.
     */
    private void setPlaylistFromRefresh(Playlist refreshed) {
        if (this.audioService != null && refreshed != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service's playlist neither matches ours nor is the same as the
                // refreshed one, the service is left untouched; it is playing something else.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(refreshed)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the refreshed list, first
                    // as an item and then by uri, and -1 leaves the refreshed list's index
                    // unchanged.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = refreshed.indexOf(currentItem);
                            if (index == -1) {
                                index = refreshed.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Guards against -1 or an index beyond the refreshed list's size.
                    if (refreshed.isValidIndex(index)) {
                        refreshed.setCurrentIndex(index);
                    }
                }
                // Copied so the refreshed list reports the same playing, paused or stopped state
                // the service already has.
                refreshed.playbackState = this.audioService.getPlaybackState();
            }
            // The refreshed list always replaces the service's playlist here, also when the
            // service had none.
            this.audioService.setPlaylist(refreshed);
            this.audioService.playlistIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses one Toast, created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A themeColor of -1 means the icon color is derived as a contrast to the toolbar theme's
     * background; when no toolbar theme attribute exists, the previous iconColor is kept. Any
     * other value is used directly.
     */
    private void applyThemeColor(int themeColor) {
        int toolbarTheme;
        if (themeColor == -1) {
            toolbarTheme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = DisplayUtils.getContrastColor(DisplayUtils.getThemeBackground(this, toolbarTheme));
            }
        } else {
            this.iconColor = themeColor;
        }
        // The dimmed color starts equal to the icon color and is dimmed against the toolbar
        // background only when a toolbar theme exists.
        this.dimmedIconColor = this.iconColor;
        toolbarTheme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimmedIconColor = DisplayUtils.getDimmedColor(DisplayUtils.getThemeBackground(this, toolbarTheme), this.iconColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.iconColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.iconColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon later set
        // the tint per mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.iconColor);
        }
    }

    /**
     * Checks in order external storage, playlist, index and live stream, then for ringtones that
     * the device has a phone radio, before handing the item, the playlist folder and the sound
     * type to SetRingtoneService. type must be 1, 2 or 4 because the error toasts call
     * getTypeName, which throws on anything else.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ?
                        this.playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with the type's
                    // name in the message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == 1) {
                        // Reached only for ringtones on a device whose telephony manager reports
                        // no phone type; isCellular returns true otherwise.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service runs the copy; its result is broadcast as RINGTONE_SET or
                        // ERROR to SetRingtoneReceiver.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.ixlerel.dev7665.app175074.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.ixlerel.dev7665.app175074.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setIntent.putExtra("com.ixlerel.dev7665.app175074.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; nothing happens if the layout has no such
     * view.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor, hands the playlist to the service without autoplay and starts
     * the play action for position. Nothing is sent when the adapter has no item at that position
     * or the service is not yet bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate before any playback path can run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistIndex = 0;
            this.audioService.setAutoPlay(false);
            // The action string comes from the service instance, and TRACK_INDEX tells it which
            // entry to start.
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev7665.app175074.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshSeekBar's title check true, so the new
            // track's title is taken from the service.
            this.titleView = null;
            // Binds with the same play intent when not bound; onServiceConnected then refreshes
            // the seek bar. When already bound, the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type codes 1, 2 and 4 to display names. Any other value, including the menu code
     * 3 for alarms, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Publishes an empty playlist descriptor to PlaylistManager, then asks it to expand the
     * resource track arrays into that list and save the result. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and startRefresh shows progress until stopRefresh.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1581929743_ad61541703_PlaylistManager.class);
        // The storage key, modes and class name travel on the descriptor set as the manager's
        // current playlist, while the track data travels as resource ids on the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audioplayer_1581929743_ad61541703" +
                "/playlist_1";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1581929743_ad61541703_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1581929743_ad61541703_track_files);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1581929743_ad61541703_track_titles);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1581929743_ad61541703_track_descriptions);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1581929743_ad61541703_track_types);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581929743_ad61541703" +
                        "_playlist.json");
        // Saving is requested together with expansion, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylistToFile itself.
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress at once, or defers it until the menu exists.
        startRefresh();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so scroll state survives
     * reloads. It then restores the saved scroll and runs any pending launch playback.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, this.playlist,
                        R.layout.audio_list_row_audioplayer_1581929743_ad61541703);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Scroll is restored after the data is set so the saved index refers to rows that
            // exist.
            restoreScroll();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Java groups this as isActive() || (isPaused() && !sameAsService): play if
                    // the service is active, or if it is paused on a different playlist.
                    if (this.audioService.isActive() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so the launch request is used only
                    // once.
                    this.autoPlayTrack = -1;
                    this.startPlayback = false;
                } else if (this.startPlayback) {
                    boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrack(0);
                    }
                    this.startPlayback = false;
                }
            }
        }
    }

    /**
     * A private preferences file shared by any code opening the same name, and separate from the
     * activity-local file used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev7665.app175074.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode reads with OFF as default, a missing
     * key still gives OFF, and the playlist and service fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatModeValue();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode: a missing key reads as SEQUENTIAL, and the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleModeValue();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the REPEAT_MODE name written by setRepeatMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads from getPreferences, a file private to this activity, with a default of the first row.
     */
    private void restoreScroll() {
        // The index comes from saveScroll, which runs on pause and before a manual refresh.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * the activity-local preferences.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that is
            // stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this one; most transport
     * and seek-bar logic checks this before acting on the service.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps could write system settings without a runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Counts the device as cellular unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also counts as cellular.
     */
    private boolean isCellular() {
        boolean cellular = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            cellular = false;
        }
        return cellular;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, so a refresh started earlier, for
     * example from onCreate, is remembered in refreshPending.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even with no menu, so a refresh that ended early is not shown later.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Re-syncs every player widget with the service. It is enabled with live values only while the
     * service plays this playlist; otherwise everything resets to a stopped "no track" state and
     * the list redraws.
     */
    private void refreshSeekBar() {
        // Looked up on each call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // no_track placeholder is showing, so a now-playing text from a broadcast is
                    // not overwritten.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    // Reuses pos for the duration; -1 displays as 0:00.
                    pos = this.audioService.getDuration();
                    this.setTotalTime(pos != -1 ? TimeFormat.format(pos) : "0:00");
                    // Starts the once-a-second updater, which keeps itself running only while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Set on every refresh; only the latest listener stays attached.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags (fromUser true) seek. Programmatic setProgress calls from
                        // the updater must not seek, or playback would loop back on itself.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
            } else {
                // Everything resets to the stopped state, so a playlist other than the service's
                // never shows the service's progress.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.hideBlink();
                // The rows redraw so any playing-state indicators they show are cleared.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves its current playlist, so this one is published as current before the SAVE
     * intent is sent. The result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1581929743_ad61541703_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581929743_ad61541703" +
                        "_playlist.json");
        Audioplayer_1581929743_ad61541703_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stopping the timer could leave the label hidden mid-blink, so it is forced visible.
     */
    private void hideBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row position, and
     * onContextItemSelected decodes both. Groups used here: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built for positions outside the playlist.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item to describe.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with a phone radio, matching the refusal in
            // setAsSound.
            if (this.allowRingtone && this.isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1581929743_ad61541703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentCheck, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audioplayer_1581929743_ad61541703.parentCheck.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
     * grant is now held and a request is pending, requestSetAs resumes it, which may go on to the
     * storage permission prompt; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingIndex != -1) {
                        this.requestSetAs(this.pendingType, this.pendingIndex);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        // Every result, including 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player controls. Play and pause go to the service by intent, previous and next go
     * to the service only when it plays this playlist, and shuffle and repeat cycle through the
     * saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // The service is given this playlist first, so the play button always switches
                // playback to it, starting at its current index (0 without a playlist).
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playlistIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(),
                                null, this, this.audioService.getClass());
                        intent.putExtra("com.ixlerel.dev7665.app175074.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // When the service is busy with another playlist or none, only this list's cursor
                // moves and the rows redraw; no audio starts.
                case R.id.prev:
                    if (this.isPlayingCurrent()) {
                        Intent intent = new Intent(this.audioService.getPrevAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.playPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrent()) {
                        Intent intent = new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles by the saved mode: SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL.
                case R.id.indicator_shuffle:
                    String message;
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast naming the new
                // mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice, with the group id as the action and the item id as the
     * playlist position. Known groups return true even when a guard skips the action; unknown
     * groups and position -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem current;
            switch (item.getGroupId()) {
                // Sound actions check the settings-write grant first (requestWriteSettings, then
                // onActivityResult) and storage second (requestSetAs), so a device lacking both is
                // asked in that order.
                case 1:
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.requestSetAs(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.allowNotification) {
                        if (this.canWriteSettings()) {
                            this.requestSetAs(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.allowAlarm) {
                        if (this.canWriteSettings()) {
                            this.requestSetAs(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Share uses buildTitleText and falls back to the app label if the text is empty.
                case 4:
                    if (this.allowShare) {
                        if (this.playlist != null) {
                            current = this.playlist.getItem(position);
                            if (current != null) {
                                String text = this.buildTitleText(current);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Showing dialog 3 starts the fetch, because onPrepareDialog launches the task for
                // pendingInfoItem.
                case 6:
                    if (this.playlist != null) {
                        current = this.playlist.getItem(position);
                        if (current != null) {
                            this.pendingInfoItem = current;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live stream into the cache and plays it when done. The cache
                // service fires the prepared play PendingIntent once the file is ready.
                case 11:
                    if (this.playlist != null) {
                        current = this.playlist.getItem(position);
                        if (current != null && current.isStream() && !current.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from UniqueIds, so the
                            // system does not match it with an existing PendingIntent for an equal
                            // intent.
                            final int requestId = UniqueIds.nextId();
                            String title = current.title;
                            intent = new Intent("com.ixlerel.dev7665.app175074.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev7665.app175074.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYER_TYPE", 0);
                            // Playlist id, manager prefix and the wrapped load intent give the
                            // service what it needs to reload this playlist file when the download
                            // fires playback.
                            intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYLIST_ID", this.playlist.playlistId);
                            intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1581929743_ad61541703_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev7665.app175074.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1581929743_ad61541703_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1581929743_ad61541703" +
                                            "_playlist.json");
                            intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.nextId(),
                                            loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this,
                                    requestId, intent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent, which also starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(current.uri,
                                            false, true, pending);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev7665.app175074.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI",
                                            current.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY_INTENT",
                                            pending);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without autoplay, for non-live streams only, by direct call when bound
                // or by intent otherwise.
                case 12:
                    if (this.playlist != null) {
                        current = this.playlist.getItem(position);
                        if (current != null && current.isStream() && !current.type.isLive()) {
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlerel.dev7665.app175074.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", current.uri);
                                cacheIntent.putExtra("com.ixlerel.dev7665.app175074.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.download(current.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        current = this.playlist.getItem(position);
                        if (current != null) {
                            this.audioCacheService.cancelDownload(current.uri);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the playlist
                // accepts the position through canUse; the actual pause or stop is sent as an
                // intent.
                case 16:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.canUse(position)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.canUse(position)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Restarts a track from zero. The live player seeks when it is on this playlist,
                // and the cache's stored progress for the track's uri is reset to 0; the rows
                // redraw only if one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean success = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.canUse(position)) {
                            this.audioService.playlistIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            success = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound and by DELETE
                // intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        current = this.playlist.getItem(position);
                        if (current != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.ixlerel.dev7665.app175074.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", current.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.delete(current.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reached only by the groups handled above.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads launch extras,
     * then obtains the playlist. Expandable playlists are loaded asynchronously from the manager
     * unless a load is already running; others are built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1581929743_ad61541703_activity_title);
        // The transport controls live in a ViewStub inflated here, so every control lookup below
        // must come after inflation.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady still finds it.
            stub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; a null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached here and again lazily in updatePlayControls; both paths look up the
        // same ids.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Allowed because row contents never change the list's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once, so an accent already set survives.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getDefaultAccent(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was in progress; restoringTrackInfo makes the playlist
            // load below ignore file age.
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown right away, before any service state arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restored so a refresh that was in progress is shown again once the new menu exists.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack selects a track to start on launch; fromNotification suppresses the
        // generic auto-start.
        Intent receivedIntent = this.getIntent();
        boolean fromNotification = false;
        if (receivedIntent != null) {
            this.autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity (non-null saved state) or one opened from a notification does not
        // auto-start playback.
        this.startPlayback = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, this activity starts the work; during a load
        // already running, for example across rotation, it waits for that load's broadcast.
        if (!Audioplayer_1581929743_ad61541703_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the resource type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1581929743_ad61541703_track_types,
                    R.array.Audioplayer_1581929743_ad61541703_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A maxAge of 0 makes the manager reload the saved playlist whatever its age. This
                // is used while a track-info dialog is showing or being fetched, so the list is
                // there when the dialog reopens. Otherwise one day is the staleness
                // limit.
                long maxAge = this.showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                this.requestLoad(maxAge);
            } else {
                // The resource arrays are turned into a playlist now, so the list and any launch
                // playback are ready without a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audioplayer_1581929743_ad61541703" +
                        "/playlist_1";
                builder = builder
                        .withTracks(this,
                                R.array.Audioplayer_1581929743_ad61541703_track_files,
                                R.array.Audioplayer_1581929743_ad61541703_track_titles,
                                R.array.Audioplayer_1581929743_ad61541703_track_descriptions,
                                R.array.Audioplayer_1581929743_ad61541703_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreation keeps the saved flags.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1581929743_ad61541703_track_types,
                        R.array.Audioplayer_1581929743_ad61541703_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion gets its progress indicator back.
            if (Audioplayer_1581929743_ad61541703_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Themes the controls from the toolbar theme; onToolbarSwatchReady repeats this with the
        // swatch color.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2, the track-info dialog, and 3, an indeterminate progress
     * dialog shown while info loads. Their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; kept in a field for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not rebuilt
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) recreates it and onPrepareDialog starts a new fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            // Other ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon when enabled, and keeps
     * refresh only for expandable playlists. A refresh recorded earlier starts now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback does not open dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist, and the shuffle choices leave
     * handled false, so those items are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Scroll is saved before expansion so the list can return to the same row after the
            // reload.
            case R.id.refresh:
                this.saveScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Share text prefers what the service is playing (title, then its uri), then this
            // playlist's current item, and finally the app label.
            case R.id.share: {
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String name = this.audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (name != null && name.length() > 0 &&
                            !name.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, name);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    title = this.buildTitleText(this.playlist.currentItem());
                }
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to,
                            AppInfo.getLabel(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll and playback state are saved on every pause, since onPause is the last callback
     * guaranteed before the process may be killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScroll();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is re-shown after recreation.
     * For 2 it fills each row and hides empty ones; for 3 it starts the fetch that matches the
     * item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while it is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView valueView;
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each field has a heading, a divider and a value view that are shown or hidden
                // together; the same pattern repeats for album, year, station status and
                // description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The description is the scrolling part, so the saved offset is restored
                        // after layout by posting the scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null item shows an error toast instead of starting a fetch.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams query their station status page unless that uri has already been
                // found unusable, in which case the dialog opens at once with only title and
                // description.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        final InfoLoadTask.TaskCallback icecastCallback =
                                new InfoLoadTask.TaskCallback<TrackInfo>() {
                                    public void onPostExecute(TrackInfo result) {
                                        showTrackInfo(item, result);
                                    }

                                    public void onCancelled() {
                                        infoLoadTask = null;
                                        pendingInfoItem = null;
                                        removeDialog(3);
                                    }
                                };
                        // The task's callback covers completion and cancellation, while
                        // StationInfoListener both delivers the info and records an unusable uri
                        // in lastBadHtml.
                        IcecastInfoTask stationTask = new IcecastInfoTask(icecastCallback);
                        stationTask.listener = new StationInfoListener(this, item);
                        infoLoadTask = stationTask;
                        stationTask.execute(new String[]{item.uri});
                    } else {
                        // The empty sentinel takes the plain-title branch in showTrackInfo.
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    final InfoLoadTask.TaskCallback callback =
                            new InfoLoadTask.TaskCallback<TrackInfo>() {
                                public void onPostExecute(TrackInfo result) {
                                    showTrackInfo(item, result);
                                }

                                public void onCancelled() {
                                    infoLoadTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            };
                    // Bundled assets are read through a file descriptor, and other items are read
                    // from their uri by StreamInfoTask; both report through TrackDetailsDialog on
                    // success and TrackInfoFailure on failure.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        assetTask.detailsListener = new TrackDetailsDialog(this, item);
                        assetTask.failureHandler = new TrackInfoFailure(this);
                        infoLoadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = fileName;
                            // The playlist folder is prefixed when present, so folder "tracks" and
                            // uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            // An unreadable asset clears the fetch state, and the removal and
                            // toast are posted so they run after this prepare call returns.
                            ex.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1581929743_ad61541703.this,
                                                        R.string.error_could_not_get_selected_item,
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        streamTask.detailsListener = new TrackDetailsDialog(this, item);
                        streamTask.failureHandler = new TrackInfoFailure(this);
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Same deferred removal and toast when there is no item to describe.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audioplayer_1581929743_ad61541703.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(checkId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = subMenu.findItem(checkId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAs and are turned into sound types 1, 2 and 4. A
     * denial does nothing, and the pending request is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * When returning from the stopped state, an expandable playlist is re-synced from the
     * manager's stored status: EXPANDED triggers expansion again and SAVED reloads the file,
     * limited to one day's age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1581929743_ad61541703_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch is recorded so the restored activity reloads the playlist with no age
        // limit.
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saved as StartProgressWhenActionReady so the refresh indicator is shown again once the
        // menu exists.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player (unless bound or binding) and the cache service, registers the three local
     * receivers if absent, and refreshes the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read each start so a preference changed elsewhere takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action binds without a track index; BIND_AUTO_CREATE creates the service
            // if needed.
            Intent intent = new Intent("com.ixlerel.dev7665.app175074.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev7665.app175074.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start because onStop always unbinds it.
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so no receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7665.app175074.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev7665.app175074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev7665.app175074.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev7665.app175074.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev7665.app175074.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7665.app175074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev7665.app175074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the bindings complete, so the controls start in their stopped state until
        // onServiceConnected refreshes them.
        this.refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * releases the services and receivers, and drops cached views so later calls look them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1581929743_ad61541703_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is reset only together with an unbind, so a bind still in flight keeps
        // blocking a second bind in onStart.
        if (this.serviceBound) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service is unbound whether or not it connected.
        this.unbindService(cacheConnection);
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        // Collapses a visible refresh indicator; a refresh still running is shown again from
        // refreshPending after recreation.
        this.stopRefresh();
    }

    /**
     * A toolbarColor of -1 leaves the control strip's background unchanged; the icon colors are
     * recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Template hook that installs this activity's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Runs in the background after the cache service connects and reconciles each track's cache
     * entry with the files on disk and with the player's state. It reads and changes the
     * activity's playlist and cache service directly, and returns whether anything changed so the
     * list can redraw.
     */
    final class PlaylistCacheSyncTask
            extends AsyncTask {
        /**
         * Set by cacheConnection before execute, since the class holds no outer reference of its
         * own.
         */
        Audioplayer_1581929743_ad61541703 activity;

        /**
         * Does nothing without a playlist and a bound cache service. The first branch also updates
         * playback states and queued downloads using the player service; the second only
         * reconciles files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Read once for the whole pass, so every track is judged by the same connection
                // state.
                boolean wifi = NetworkState.isWifiConnected();
                boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean currentIsCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row matches as the current track.
                    AudioItem currentItem = currentIsCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            boolean present;
                            String uri = item.uri;
                            boolean currentIsCurrentTrack = item.isSameAs(currentItem);
                            // Only tracks with a cache entry are reconciled; the current-track
                            // state below is written for cached and uncached tracks alike.
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem handle = this.activity.audioCacheService.getItem(uri);
                                if (handle.present) {
                                    // A file counts as present only on Wi-Fi with a non-empty file
                                    // name that exists in the cache directory. Off Wi-Fi, for
                                    // example, a present entry is marked not downloaded even if
                                    // its file exists.
                                    if (!wifi || this.activity.audioCacheService == null || handle.fileName == null ||
                                            handle.fileName.length() <= 0 ||
                                            !new File(this.activity.audioCacheService.getDirectory(), handle.fileName).exists()) {
                                        present = false;
                                    } else {
                                        present = true;
                                    }
                                    if (!present) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (handle.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not flagged present is set downloaded if
                                    // its file checks out, and otherwise reset to NONE; either way
                                    // the list is marked dirty.
                                    if (!wifi || this.activity.audioCacheService == null || handle.fileName == null ||
                                            handle.fileName.length() <= 0 ||
                                            !new File(this.activity.audioCacheService.getDirectory(), handle.fileName).exists()) {
                                        present = false;
                                    } else {
                                        present = true;
                                    }
                                    if (present) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state was read before the calls above, so it may predate a
                                // change made in this iteration.
                                CacheItem.CacheState state = handle.state;
                                // A queued non-live stream restarts its download when any network
                                // is connected.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isStream() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!currentIsCurrentPlaylist || !currentIsCurrentTrack)) {
                                    // Only the track the player is actually on may stay PLAYING or
                                    // STREAMING; any other such entry is set to STOPPED.
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentIsCurrentPlaylist && currentIsCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped player leaves the entry as it is and does not mark
                                    // the list dirty.
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, with the same presence
                    // rule as above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isCached(uri)) {
                                boolean present;
                                CacheItem handle = this.activity.audioCacheService.getItem(uri);
                                if (handle.present) {
                                    if (!wifi || this.activity.audioCacheService == null || handle.fileName == null ||
                                            handle.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), handle.fileName).exists()) {
                                        present = false;
                                    } else {
                                        present = true;
                                    }
                                    // A present entry whose file still checks out needs no change.
                                    if (present) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else if (handle.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifi || activity.audioCacheService == null || handle.fileName == null ||
                                            handle.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), handle.fileName).exists()) {
                                        present = false;
                                    } else {
                                        present = true;
                                    }
                                    if (present) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither present nor DOWNLOADED are skipped
                                    // without marking the list dirty.
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for the untyped AsyncTask result.
            return dirty;
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!this.isCancelled()) {
                if (dirty && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7665.app175074.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev7665.app175074.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Follows the player service's local broadcasts, but only while the service plays this
     * activity's playlist, so events for another playlist never touch these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            // The state arrives as the name of an AudioService.PlaybackState constant and selects
            // which controls reset.
            if ("com.ixlerel.dev7665.app175074.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev7665.app175074.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // Paused flashes the time label, and Playing refreshes the bar, which also
                    // restarts the once-a-second updater.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayControls(true);
                        hideBlink();
                        break;
                    // Preparing shows the new title and zeroes progress before duration and
                    // position are known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        hideBlink();
                        SeekBar seekBar = Audioplayer_1581929743_ad61541703.this.seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar and times and blanks the title unless the placeholder
                    // is already showing.
                    case Stopped:
                        if (Audioplayer_1581929743_ad61541703.this.seekBar == null) {
                            Audioplayer_1581929743_ad61541703.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1581929743_ad61541703.this.seekBar != null) {
                            Audioplayer_1581929743_ad61541703.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        hideBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so per-track state indicators stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev7665.app175074.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported position moves the bar and label; the user-drag check in the seek
                // listener keeps this from seeking.
                SeekBar seekBar = Audioplayer_1581929743_ad61541703.this.seekBar;
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev7665.app175074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.ixlerel.dev7665.app175074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text arriving after the player has stopped is
                // replaced by an empty title when a real title was showing, so a stale title does
                // not come back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev7665.app175074.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev7665.app175074.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this activity's
     * playlist and is synced to the service, a missing saved file triggers expansion, and an
     * expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when a service exists and
                // either has no playlist or plays one equal to the old list.
                boolean autoPlay = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                        Audioplayer_1581929743_ad61541703_PlaylistManager.getCurrentPlaylist();
                // Saved modes are applied to the new list before it reaches the service, so the
                // user's choices override the modes stored with the list.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state carry over to the new list, and
                    // setupAdapter may then start any pending launch playback.
                    setPlaylistFromRefresh(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are written back, which renews the saved file.
                    savePlaylistToFile();
                    // Taken only when the service was idle or already on this playlist, so
                    // playback of another playlist is not taken over.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    // The seek bar and blink state are redone because the playlist identity may
                    // have changed.
                    refreshSeekBar();
                    if (audioService != null &&
                            isPlayingCurrent() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file exists, so the list is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as a load, without saving here because the expansion request
                // already asked the manager to save.
                boolean autoPlay = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                        Audioplayer_1581929743_ad61541703_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromRefresh(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The progress indicator ends whether or not a list came back.
                stopRefresh();
            } else if ("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra("com.ixlerel.dev7665.app175074.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING ends the
                    // refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives a station fetch's info and status codes for one item. It holds the activity
     * explicitly because the class is static.
     */
    static final class StationInfoListener implements TrackInfoFetcher.Listener {

        final Audioplayer_1581929743_ad61541703 outer;
        final AudioItem item;

        StationInfoListener(Audioplayer_1581929743_ad61541703 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        /**
         * Shows the dialog through showTrackInfo, which posts the UI work to the handler.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onStatus(String streamUri, int code) {
            // A page that is not a status page, or cannot be reached, records the uri so
            // isNewBadHtml skips fetching for that stream next time.
            if (code == TrackInfoFetcher.STATUS_NOT_A_STATUS_PAGE || code == TrackInfoFetcher.STATUS_UNREACHABLE) {
                outer.lastBadHtml = streamUri;
            }
        }
    }

    /**
     * Receives file details for a non-live item, closes the progress dialog and opens the info
     * dialog with artist, album and year. Null details leave those fields empty, so their rows are
     * hidden.
     */
    static final class TrackDetailsDialog implements TrackDetailsListener {

        final Audioplayer_1581929743_ad61541703 outer;
        final AudioItem item;

        TrackDetailsDialog(Audioplayer_1581929743_ad61541703 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            outer.removeDialog(3);
            outer.pendingInfoItem = null;
            outer.trackInfoTitle = item.title;
            // Missing fields in non-null details are stored as given; onPrepareDialog hides null
            // and empty values alike.
            if (details != null) {
                outer.trackInfoArtist = details.artist;
                outer.trackInfoAlbum = details.album;
                outer.trackInfoYear = details.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The station status block applies only to live streams, so it is blanked.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.infoLoadTask = null;
            outer.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and opens the info dialog with only the item's title and
     * description, clearing every other field and the fetch state.
     */
    static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1581929743_ad61541703 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1581929743_ad61541703 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.pendingInfoItem = null;
            outer.infoLoadTask = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and tells the user the info could not be read; the fetch state is
     * left for the task to clear.
     */
    static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1581929743_ad61541703 outer;

        TrackInfoFailure(Audioplayer_1581929743_ad61541703 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
