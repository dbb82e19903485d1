/*
 * Clicks the Home item on each station screen and checks that it starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes itself.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The toolbar's Up button of a station screen returns to the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UpNavigationTest extends StationScreenTest {

    public UpNavigationTest(int station) {
        super(station);
    }

    @Test
    public void upReturnsToTheLauncher() {
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Tests the flag as a bitmask, so other flags on the intent do not affect the result.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
