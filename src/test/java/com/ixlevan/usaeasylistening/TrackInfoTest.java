package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The track info dialog from a row's context menu: a live stream's listener figures from its
 * server's status page, a file's title and description (and its tags where the screen shows
 * them), and the dialog without figures when the status page can't be had.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends StationScreenTest {

    public TrackInfoTest(int station) {
        super(station);
    }

    /** the screens whose file callback shows the title and description only */
    private static final int[] TAGS_NOT_SHOWN = {112736, 112737, 112738, 112740, 112741, 112743, 112744, 112746, 112747,
        112751, 112754, 112757, 112758, 112759, 112761, 112762, 112764, 112766, 112767, 112768, 112769, 112770, 112771};

    /** the screens whose file callback shows the file's own title tag */
    private static final int[] TITLE_FROM_TAGS = {112739, 112742, 112745, 112755, 112760, 112765};

    /** the screens that say so when a status page fails */
    private static final int[] TOAST_ON_FAILED_PAGE = {112747, 112757};

    private Dialog infoDialog;

    private void showInfo(int position) throws Exception {
        selectContextItem(position, 6);
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) {
                infoDialog = d;
                return true;
            }
            return false;
        });
    }

    private TextView text(int id) {
        return (TextView) infoDialog.findViewById(id);
    }

    @Test
    public void liveStreamShowsItsListenerFigures() throws Exception {
        AudioItem live = ((AudioListAdapter) list().getAdapter()).getItem(0);
        showInfo(0);

        // the title, and the song that the status page names, if any
        assertTrue(text(R.id.title_text).getText().toString().startsWith(live.title));
        String figures = text(R.id.shoutcast_text).getText().toString();
        assertTrue(figures, figures.contains(host.app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(host.app.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void fileShowsItsTitleAndDescription() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        AudioItem file = ((AudioListAdapter) list().getAdapter()).getItem(last);
        showInfo(last);

        String title = Arrays.binarySearch(TITLE_FROM_TAGS, station) >= 0 ? "Recording of station " + station : file.title;
        assertEquals(title, text(R.id.title_text).getText().toString());
        assertEquals(file.description, text(R.id.description_text).getText().toString());
        assertEquals(View.GONE, text(R.id.shoutcast_text).getVisibility());
        if (Arrays.binarySearch(TAGS_NOT_SHOWN, station) < 0) {
            // the file's own tags, served by the station server
            assertEquals("Station " + station + " ensemble", text(R.id.artist_text).getText().toString());
            assertEquals("Station " + station + " recordings", text(R.id.album_text).getText().toString());
        } else {
            assertEquals(View.GONE, text(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void aFailedStatusPageIsNotAskedForAgain() throws Exception {
        AppHost.stopStationServer();
        try {
            showInfo(0);
        } finally {
            AppHost.startStationServer();
        }
        assertEquals(View.GONE, text(R.id.shoutcast_text).getVisibility());
        if (Arrays.binarySearch(TOAST_ON_FAILED_PAGE, station) >= 0) {
            assertEquals(host.app.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
        }

        infoDialog.cancel();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        showInfo(0);
        // the server is back, but the screen remembers the page that failed
        assertEquals(View.GONE, text(R.id.shoutcast_text).getVisibility());
    }
}
