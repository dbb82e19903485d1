/*
 * Checks, for each station, that the rows carry the titles of its track_titles resource in order.
 * Each playlist entry is replaced by the two titles the station server's PLS lists.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A station screen lists its station's streams, a playlist link expanded into its streams. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListTest extends StationScreenTest {

    public TrackListTest(int station) {
        super(station);
    }

    @Test
    public void listsTheStationsStreams() throws Exception {
        String[] titles = array("track_titles");
        String[] types = array("track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // A playlist type stands for two rows, so the expected list can be longer than titles.
            if (types[i].equals("playlist")) {
                expected.add("Station " + station + " high quality");
                expected.add("Station " + station + " low quality");
            } else {
                expected.add(titles[i]);
            }
        }
        // Waits for the full count before reading any row, because the playlist's streams may not
        // be in the list yet.
        waitUntil(() -> list().getAdapter().getItemCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            TextView title = (TextView) row(i).findViewById(R.id.title);
            assertEquals(expected.get(i), title.getText().toString());
        }
    }
}
