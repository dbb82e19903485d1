/*
 * Checks how Playlist moves its current index under each repeat mode and under shuffle. Every test
 * starts from three tracks with the last one current. MANUAL and AUTOMATIC advance reasons are
 * compared, because the expected results differ between them at the end of the list and under
 * ONE_TRACK.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a playlist's current track moves on under the repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** three tracks, the last one current */
    private Playlist atLastTrack(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Both modes are set on the expander before expand and build. Three asset tracks with
        // empty descriptions are enough to test index moves, and setCurrentIndex(2) puts the
        // playlist at its end.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        Playlist playlist = expander.expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void sequentialSkipsStopAtTheEndsUnlessRepeatingAll() {
        Playlist off = atLastTrack(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat OFF, a manual next at the last track stays at 2, while an automatic one
        // gives index -1.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = atLastTrack(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        all.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackHoldsOnlyAtTheEndOfTheTrack() {
        Playlist one = atLastTrack(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK holds the index on an AUTOMATIC advance, but previous still moves, from 2 to
        // 1.
        one.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, one.getCurrentIndex());
        one.previous();
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        // Shuffle picks at random, so twenty fresh playlists are tried. Each next must land on a
        // valid index other than 2, which leaves 0 or 1.
        for (int i = 0; i < 20; i++) {
            Playlist shuffled = atLastTrack(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
            shuffled.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(2, shuffled.getCurrentIndex());
            assertEquals(true, shuffled.isValidIndex(shuffled.getCurrentIndex()));
        }
    }
}
