/*
 * Exercises a station screen's transport buttons against the playback service, once per station
 * number. Tests wait until the service reports Playing, click a control, call settle, and then
 * compare the service's state and current item with what the screen shows. The main-looper clock
 * is advanced by hand with idleFor to check the elapsed time and its blinking. One test destroys
 * the screen and opens it again from the launcher, to check that the running track is kept.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The playback controls of a station screen: a fresh screen plays its first stream, unless the
 * service already plays; pause, play, stop, next and previous reach the playback service, and the
 * now-playing title and time follow (the time blinks while paused).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackControlsTest extends StationScreenTest {

    public PlaybackControlsTest(int station) {
        super(station);
    }

    /**
     * Reads the now-playing title from the track_title view, which the tests compare with the
     * service's current item.
     */
    private String titleText() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Every control click is followed by settle, so the assertions that follow observe the click's
     * effects.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** the visibilities of the time over two seconds */
    private Set<Integer> timeVisibilities() {
        Set<Integer> seen = new HashSet<>();
        // Eight steps of 250 ms make two seconds on the main-looper clock. Because the
        // visibilities go into a set, a blinking time yields both VISIBLE and INVISIBLE, and a
        // steady one yields only VISIBLE.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void controlsDriveThePlaybackService() throws Exception {
        waitUntil(() -> audioService().getPlaybackState() == AudioService.PlaybackState.Playing);
        AudioItem first = audioService().getPlaylist().getItem(0);
        assertEquals(first, audioService().getCurrentItem());
        assertEquals(first.title, titleText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Advancing the main-looper clock by five seconds must make the elapsed-time view read
        // 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("the time blinks while paused", Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getPlaybackState());
        assertEquals("the time shows while playing", Set.of(View.VISIBLE), timeVisibilities());

        // next must move to item 1 and prev back to item 0, so each station's playlist needs at
        // least two items for this test.
        click(R.id.next);
        assertEquals(audioService().getPlaylist().getItem(1), audioService().getCurrentItem());
        assertEquals(audioService().getPlaylist().getItem(1).title, titleText());

        click(R.id.prev);
        assertEquals(first, audioService().getCurrentItem());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopeningTheScreenLeavesTheTrackThatPlays() throws Exception {
        waitUntil(() -> audioService().getPlaybackState() == AudioService.PlaybackState.Playing);
        click(R.id.next);
        AudioItem playing = audioService().getCurrentItem();
        // Takes the screen through pause, stop and destroy, so the relaunch below builds a new
        // activity while the service keeps playing.
        controller.pause().stop().destroy();

        // Reopens the same row from a freshly set-up launcher. The checks require the new screen
        // to keep the item chosen with next, instead of restarting the first stream.
        controller = host.openFromLauncher(Robolectric.setupActivity(MainActivity.class), row);
        screen = controller.get();
        settle();
        assertEquals(playing, audioService().getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, audioService().getPlaybackState());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // The last row is tapped, so the check cannot pass just because of the first stream the
        // screen starts on its own.
        int last = list().getAdapter().getItemCount() - 1;
        row(last).performClick();
        settle();

        assertEquals(audioService().getPlaylist().getItem(last), audioService().getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, audioService().getPlaybackState());
    }

    @Test
    public void toolbarAndControlsReadOnThePrimaryColour() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The cast requires the toolbar to have a plain colour background. That colour is the
        // reference both for the controls bar and for every contrast check below.
        int primary = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        TextView title = null;
        // Scans the toolbar's children and keeps the last TextView as its title. If there is none,
        // title stays null and the loop below throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                title = (TextView) child;
            }
        }
        ViewGroup controls = screen.findViewById(R.id.music_controls);
        for (TextView text : new TextView[] {title, controls.findViewById(R.id.track_title),
                controls.findViewById(R.id.time_current), controls.findViewById(R.id.indicator_shuffle),
                controls.findViewById(R.id.indicator_repeat)}) {
            // 4.5 is the WCAG contrast minimum for normal text. calculateContrast returns ratios
            // from 1 (identical colours) to 21 (black on white).
            assertTrue(text.getText() + " reads on the primary colour",
                    ColorUtils.calculateContrast(text.getCurrentTextColor(), primary) >= 4.5);
        }
    }
}
