/*
 * Runs playback as a started and bound service. onStartCommand turns the PLAY, PAUSE, STOP, PREV
 * and NEXT actions into playTrack, pause or stop. playTrack picks an asset, a downloaded cache
 * file or the stream URL as the source and prepares asynchronously, and the MediaPlayer callbacks
 * then start playback, advance the playlist or fail. Playlist managers hand in new lists through
 * the static hooks, which post to the main-thread handler so that list swaps run alongside the
 * commands. Each state change is mirrored into the playlist and broadcast locally.
 */
package com.ixlerel.dev7665.app175074;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, follows the playlist's repeat and shuffle
 * modes when a track ends, and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * The cache file the player screen selects; a stream it holds is played from its file.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the static playlist hooks the playlist managers call.
     */
    private static AudioService instance;

    public int playlistIndex;
    /**
     * Bound to the main looper, so refreshPlaylist, which is called from worker threads, applies
     * its change on the thread that runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True while the current track plays from its URL rather than from an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set when PLAY arrives before any playlist. refreshPlaylist clears it and plays pendingIndex
     * once a list arrives.
     */
    private boolean autoPlay;
    /**
     * The index PLAY asked for while the list was loading; -1 means no index was given.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static playlist hooks and cleared again in onDestroy.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (playlist == null && loadIntent != null) {
                // Without a list the playlist file is loaded first; onPlaylistLoaded then plays.
                pendingIndex = index;
                autoPlay = true;
                try {
                    // If the PendingIntent was cancelled, autoPlay is cleared and nothing plays.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && (index == -1 || playlist != null && index == playlist.currentIndex())) {
                // Resumes instead of restarting. For example, when paused on track 2, PLAY with no
                // index or with index 2 continues from the paused position, while index 3 starts
                // track 3 from the beginning.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                if (index == -1 && playlist != null && playlist.currentIndex() == -1) {
                    // With no current track the list starts at the first track of its play order.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // Without an index the playlist's current track is played; otherwise the given
                // index is played.
                playTrack(index == -1 && playlist != null ? playlist.currentIndex() : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless a track is playing, so a player that is still preparing is
            // not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Nothing happens when there is no earlier track.
            if (playlist != null && playlist.playPrevious()) {
                playTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT with no next track, or with no playlist, stops playback rather than leaving the
            // last track playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.currentIndex());
            } else {
                stop();
            }
        }
        // The system does not restart the service after its process is killed; playback resumes
        // only on a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        refreshPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        refreshPlaylist(expanded);
    }

    /**
     * Called on a playlist manager's worker thread. The running service takes the new list when
     * it plays the same one (keeping its current track), or when it waits for a list to play.
     */
    private static void refreshPlaylist(final Playlist fresh) {
        final AudioService service = instance;
        // Nothing is done without a running service or with a null list.
        if (service == null || fresh == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A first list is taken as it is, and if PLAY was waiting for a list, the pending
                // index is played now.
                if (service.playlist == null) {
                    service.playlist = fresh;
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.playTrack(service.pendingIndex);
                    }
                } else if (service.playlist != fresh && service.playlist.isSameAs(fresh)) {
                    // Only a different list object with the same content replaces the held one;
                    // any other list is ignored. The current track is looked up in the new list,
                    // and when it is not found the new list keeps its own current index.
                    int index = service.currentItem != null ? fresh.indexOf(service.currentItem) : -1;
                    if (index != -1) {
                        fresh.setCurrentIndex(index);
                    }
                    // The playback state and the shuffle and repeat choices carry over from the
                    // old list.
                    fresh.playbackState = service.state;
                    fresh.shuffleMode = service.playlist.shuffleMode;
                    fresh.repeatMode = service.playlist.repeatMode;
                    service.playlist = fresh;
                }
            }
        });
    }

    private void playTrack(int index) {
        // With no playlist, or an index the playlist has no item for, the current player is left
        // untouched.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Any previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // A cached stream is used only when its entry is marked downloaded and its file
            // exists; otherwise the URL is streamed.
            String downloaded = cache != null ? cache.getDownloadedPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                // "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor after setDataSource returns does not stop playback.
                fd.close();
            } else if (downloaded != null) {
                player.setDataSource(downloaded);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Listeners hear Preparing, the track change and the new title before preparation
            // starts; onPrepared follows asynchronously.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The exception message is passed on; when there is none, the track's URI is used as
            // the message.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        // The service goes foreground only once sound is playing, with the notification showing
        // the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist apply its repeat and shuffle modes; when advance returns
        // false, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stops first, so listeners see Stopped before the ERROR broadcast.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes hasTrack false and getTrackTitle empty, and the blank
        // now-playing text clears any title on screen.
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that a list replacing it in refreshPlaylist inherits
            // the state.
            playlist.playbackState = newState;
        }
        // The PLAYER_TYPE extra is always STREAM for this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must include CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The ongoing notification; a tap reopens the player screen with fromNotification.
     */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating an existing channel again changes nothing, so
        // this runs on every build of the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        // SINGLE_TOP delivers the tap to the screen already on top instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming && isActive();
    }

    public int getPosition() {
        // Returns -1 while preparing or stopped, when the player has no position to give.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            // Listeners are told the requested position, not the one the player settles on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        // With no list held, the defaults are repeat OFF and shuffle SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeValue() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist, the requested mode is not kept anywhere.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
