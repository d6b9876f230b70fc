/*
 * start opens the player through Host and prints what describe builds from the activity's views.
 * text finds a TextView either inside a row view or in the activity.
 */
package com.ixlerel.dev7665.app175074;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start: runs the launcher activity in Robolectric and prints what the screen shows.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppRunner {

    @Test
    public void start() {
        Host host = new Host();
        System.out.println(describe(host.openPlayer().get()));
    }

    static String describe(Audioplayer_1581929743_ad61541703 activity) {
        StringBuilder screen = new StringBuilder("\n=== " + activity.getSupportActionBar().getTitle() + " ===\n");
        screen.append("Now playing: ").append(text(activity, R.id.track_title)).append("  [")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append("]\n");
        screen.append("Controls:");
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : controls) {
            View view = activity.findViewById(id);
            // Only visible controls are listed, so which of play and pause appears depends on
            // their current visibility.
            if (view.getVisibility() == View.VISIBLE) {
                screen.append(' ').append(view.getContentDescription());
            }
        }
        screen.append("\nPlaylist:\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows RecyclerView has laid out, so rows beyond the screen
        // size set in @Config are not printed; the number shown is the child index plus one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append(String.format("  %d. %s - %s %s%n", i + 1, text(row, R.id.row_title),
                    text(row, R.id.row_description), text(row, R.id.row_state)));
        }
        return screen.toString();
    }

    private static CharSequence text(Object parent, int id) {
        // Any parent that is not a View is cast to the activity type, and the view found must be a
        // TextView.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Audioplayer_1581929743_ad61541703) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
