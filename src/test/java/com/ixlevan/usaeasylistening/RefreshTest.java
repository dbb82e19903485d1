/*
 * For each station, finds the refresh item in the options menu, or checks that it is absent when
 * the track_types array holds no "playlist" entry. When the item is present, the test triggers it
 * and checks that its action view is expanded. It then waits for the service to hold a different
 * playlist object of the same size, and for the manager's stored STATUS to read SAVED.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;

/**
 * Refresh expands a station's playlist link again through its playlist manager, showing progress
 * meanwhile; a station without a playlist link has no refresh item.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshTest extends StationScreenTest {

    public RefreshTest(int station) {
        super(station);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        if (!Arrays.asList(array("track_types")).contains("playlist")) {
            assertNull(refresh);
            return;
        }
        Playlist before = audioService().getPlaylist();
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());

        settle();
        // Compares by identity: the wait ends only when the service holds a playlist object other
        // than the one before the refresh.
        waitUntil(() -> audioService().getPlaylist() != before);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(before.size(), audioService().getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, statusOfManager());
    }

    private PlaylistStatus statusOfManager() {
        // A missing STATUS defaults to UNKNOWN. valueOf throws IllegalArgumentException for any
        // name that is not a PlaylistStatus constant.
        return PlaylistStatus.valueOf(host.app.getSharedPreferences(
                "com.ixlevan.usaeasylistening.Radio" + station + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN"));
    }
}
