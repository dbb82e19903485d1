/*
 * Checks the two ways a station screen shares. The Share option sends the playing item's title,
 * formatted by listening_to, followed by a space and its URI. Context item 4 of a row sends its
 * title and URI joined into the single listening_to argument. sharedText takes the next started
 * activity and requires an ACTION_SEND intent.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Sharing from a station screen: what is playing, or a track from its context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest extends StationScreenTest {

    public ShareTest(int station) {
        super(station);
    }

    private String sharedText() {
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        waitUntil(() -> audioService().isPlaying());
        AudioItem playing = audioService().getCurrentItem();
        selectOption(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, playing.title) + " " + playing.uri, sharedText());
    }

    @Test
    public void shareATrackFromItsContextMenu() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(last);
        // Context item 4 is expected to share the row. Unlike the Share option, the title and URI
        // are joined before formatting, so both appear inside the listening_to text.
        selectContextItem(last, 4);
        assertEquals(host.app.getString(R.string.listening_to, item.title + " " + item.uri), sharedText());
    }
}
