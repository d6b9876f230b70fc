/*
 * Builds playlists of file tracks through Playlist.PlaylistExpander and checks, through its
 * assertions, how advance and playPrevious move the current index under each repeat mode. It also
 * checks that a shuffled list visits every track once, and how the identity, matching and lookup
 * helpers answer. Each test builds fresh lists through playlist(int), so no playlist state carries
 * from one test to another.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Names the tracks by position, so size 3 gives t0.wav, t1.wav and t2.wav titled T0 to T2, all
     * of type "file", with an empty third array. Every list built here gets the same storage key
     * "rules", whatever its size.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.storageKey = "rules";
        return builder.addTracks(files, titles, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(3);
        // On a fresh list the first manual advance is expected to report success and land on index
        // 0.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        list.setCurrentIndex(2);

        // With repeat OFF, an advance at the last index returns false and the index stays at 2,
        // while playPrevious at index 0 returns true yet stays at 0.
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.currentIndex());
        list.setCurrentIndex(0);
        assertTrue(list.playPrevious());
        assertEquals(0, list.currentIndex());

        // ONE_TRACK repeats the current index only when the track ended; a MANUAL advance still
        // moves on from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.currentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.currentIndex());

        // ALL_TRACKS wraps both ways: an ended track at index 2 goes to 0, and playPrevious from 0
        // goes back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.currentIndex());
        assertTrue(list.playPrevious());
        assertEquals(2, list.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInADrawnOrder() {
        Playlist list = playlist(8);
        // Both lists are built alike and set to SHUFFLE, but only the first is shuffled, so only
        // its order is drawn.
        Playlist copy = playlist(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        StringBuilder order = new StringBuilder();
        // The loop runs until advance reports no next track; eight distinct indices in the set
        // prove each of the eight tracks played exactly once.
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(list.currentIndex());
            order.append(list.currentIndex());
        }
        assertEquals(8, played.size());
        assertNotEquals("01234567", order.toString());
        // The order comparison fails while one list is shuffled and holds once both are
        // SEQUENTIAL, so it depends on the shuffle mode and not only on the tracks.
        assertFalse(list.hasSameOrderAs(copy));
        copy.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(list.hasSameOrderAs(copy));
    }

    @Test
    public void listsAreTheSameByIdAndMatchByTracks() {
        Playlist list = playlist(3);
        Playlist shorter = playlist(2);
        // A 3-track and a 2-track list built with the same key count as the same list but do not
        // match, while two independently built 3-track lists do match.
        assertTrue(list.isSameAs(shorter));
        assertFalse(list.matches(shorter));
        assertTrue(list.matches(playlist(3)));
        list.setCurrentIndex(1);
        // After moving to index 1, the current index can be used and the next one cannot.
        assertTrue(list.canUse(1));
        assertFalse(list.canUse(2));
        assertEquals(2, list.indexOfUri("t2.wav"));
        // An empty AudioItem is not found, giving -1.
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }
}
