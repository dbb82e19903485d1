/*
 * Checks that the launcher list shows each title from the station_titles array in order, and that
 * tapping row i starts the activity named at index i of station_classes. The two arrays are
 * compared in length first, so a title without a class fails before any click.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEveryStationAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        String[] titles = launcher.getResources().getStringArray(R.array.station_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.station_classes);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the oldest recorded intent off the shadow's queue, so
            // each click's intent is read before the next click adds another.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
