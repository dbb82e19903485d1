/*
 * Drives a station screen's repeat and shuffle options and its indicators, and checks that the
 * playback service's playlist and the saved preferences follow. Each test runs once per station
 * number passed to the constructor, using host, screen, selectOption, settle and waitUntil from
 * StationScreenTest. The mode tests first wait until the service holds a playlist, because the
 * repeat mode is read from it.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Repeat and shuffle modes from a station screen's options menu and its indicators, and "go to
 * current track".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayModesTest extends StationScreenTest {

    public PlayModesTest(int station) {
        super(station);
    }

    /**
     * Opens the preferences file named after AudioActivity in private mode (0); the tests expect
     * the chosen modes there under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences audioPrefs() {
        return host.app.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", 0);
    }

    @Test
    public void repeatModesReachTheService() throws Exception {
        waitUntil(() -> audioService().getPlaylist() != null);
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", audioPrefs().getString("REPEAT_MODE", null));

        selectOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getPlaylist().repeatMode);

        selectOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService().getPlaylist().repeatMode);
    }

    @Test
    public void shuffleModesReachTheService() throws Exception {
        waitUntil(() -> audioService().getPlaylist() != null);
        selectOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));

        selectOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffle() throws Exception {
        waitUntil(() -> audioService().getPlaylist() != null);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // The expected modes form a full cycle of three, so the last click brings the mode back to
        // OFF. settle after each click lets the change reach the service before the check.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            repeat.performClick();
            settle();
            assertEquals(mode, audioService().getPlaylist().repeatMode);
        }

        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        shuffle.performClick();
        settle();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        // This test does not wait for the service, and it expects the toast to carry the
        // no_current_track string.
        selectOption(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
