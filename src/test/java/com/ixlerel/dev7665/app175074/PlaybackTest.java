/*
 * Drives the player screen and AudioService together through Host. Each test acts on a view or
 * menu item, then settles, so that started services and main-thread work have run before it checks
 * both the service's state and the screen's text. ShadowMediaPlayer reports 5000 ms for every
 * source. The time labels, the seek bar and the track-end steps rely on that length. Row positions
 * follow the default list order: 0 Tone, 1 Sample stream, 3 Chime, 4 the last row.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackTest {
    private Host host;
    private ActivityController<Audioplayer_1581929743_ad61541703> controller;
    private Audioplayer_1581929743_ad61541703 activity;

    @Before
    public void openScreen() {
        // every source plays for 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new Host();
        controller = host.openPlayer();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Settling after the click lets the start requests the screen sends reach AudioService before
     * a test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * getChildAt counts laid-out children, so the position equals the adapter position only while
     * the list is at its top.
     */
    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(3);

        assertTrue(service().isPlaying());
        assertEquals("Chime", service().getTrackTitle());
        assertEquals("Chime", text(R.id.track_title));
        // The 5000 ms duration shows as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // Moving main-looper time on by 2100 ms lets the progress updates run: about 2000 ms
        // played reads 0:02, and the seek bar is allowed 100 ms of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
        // The service's foreground notification must be ongoing. Its content intent reopens this
        // screen with fromNotification set to true.
        Notification ongoing = shadowOf(service()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1581929743_ad61541703.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playOnAFreshScreenStartsTheListAtItsFirstTrack() {
        // With no track chosen, play starts at row 0.
        click(R.id.play);

        assertTrue(service().isPlaying());
        assertEquals("Tone", service().getTrackTitle());
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSeekMoveAndStop() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        // After 600 ms in pause, the current-time label is expected to be INVISIBLE. On resume it
        // is VISIBLE again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 3000 ms
        // must reach the service within 50 ms and read 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, service().getPosition(), 50);
        assertEquals("0:03", text(R.id.time_current));

        // Next goes from row 0 to row 1, and prev comes back.
        click(R.id.next);
        assertEquals("Sample stream", service().getTrackTitle());
        click(R.id.prev);
        assertEquals("Tone", service().getTrackTitle());

        // Stop is an options item, so it is invoked with a RoboMenuItem carrying its id rather
        // than a click.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSwitchModesAreKeptAndFollowedAtTrackEnd() {
        // From a fresh state, the first shuffle click turns shuffle on, and the first repeat click
        // selects repeat-one.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu. The next screen's first shuffle toast proves
        // this was kept.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));

        // a new screen reads the modes back
        controller.pause().stop().destroy();
        host.settle();
        activity = host.openPlayer().get();
        // Repeat was kept as repeat-one, so one click moves it on to repeat-all.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The second click turns shuffle off again, so that track order is sequential for the
        // end-of-track checks.
        click(R.id.indicator_shuffle);

        // repeat all: the last track's end goes round to the first
        tapRow(4);
        // 5100 ms passes the 5000 ms duration, so the track completes. The settle that follows
        // lets the service act on the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.settle();
        assertEquals("Tone", service().getTrackTitle());
        assertTrue(service().isActive());

        // repeat one: the track that ends plays again
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // Tone is now the playing track. With repeat-one it ends and starts again as the same
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.settle();
        assertEquals("Tone", service().getTrackTitle());

        // repeat off: after the last track there is none
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // Row 4 is the last one. With repeat off, its end leaves the service Stopped and the
        // screen showing No track.
        tapRow(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInTheErrorMessage() {
        // The IOException is tied to the sample stream's URL, which row 1 plays. The service is
        // expected to end Stopped, report -1 for position and duration, and show the exception's
        // message in the title view.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/stream/sample.mp3"),
                new IOException("stream unreachable"));
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(-1, service().getPosition());
        assertEquals(-1, service().getDuration());
        assertEquals("stream unreachable", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }
}
