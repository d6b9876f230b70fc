/*
 * Opens the player screen through Host and checks what it first shows: the action bar title, the
 * No track label, and the five playlist rows in order of their titles.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void opensWithTitleNoTrackAndTheExpandedPlaylistRows() {
        Host host = new Host();
        Audioplayer_1581929743_ad61541703 activity = host.openPlayer().get();

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String[] titles = {"Tone", "Sample stream", "Live radio", "Chime", "Beep"};
        assertEquals(titles.length, rows.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // getItem's result is cast to AudioItem to read its title field, and entry i must
            // match titles[i].
            assertEquals(titles[i], ((AudioItem) rows.getItem(i)).title);
        }
    }
}
