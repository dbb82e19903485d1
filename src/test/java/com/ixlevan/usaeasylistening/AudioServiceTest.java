/*
 * Checks AudioService playback through the intents a station screen sends. Each test gives the
 * service a station playlist built from the app's resources, sends PLAY, PAUSE, NEXT and other
 * actions, and reads the service state and the recorded STATE_CHANGED broadcasts. The media player
 * shadow reports one-second tracks that prepare at once, so moving the main looper's clock past a
 * second makes a track end. send runs the started services before it returns, so every check that
 * follows sees the action already handled.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/** The playback service, started by the intents the station screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.ixlevan.usaeasylistening.extra.";

    private AppHost host;
    private AudioService service;
    private Playlist playlist;
    private List<String> states;

    @Before
    public void setUp() {
        host = new AppHost();
        // tracks of one second, so that they end
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = host.service(AudioService.class);
        playlist = stationPlaylist(112737);
        service.setPlaylist(playlist);
        // Keeps only the STATE extra of each broadcast, in the order received.
        states = host.recordLocalBroadcasts(intent -> intent.getStringExtra(EXTRA + "STATE"),
                "com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
    }

    /** a station's playlist, built as a screen builds it */
    private Playlist stationPlaylist(int station) {
        // Finds the four resource arrays by name, for example Radio112737_track_files. The owner
        // class name is what the notification later opens.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Radio" + station + "/radio_playlist_485542_504518_" + station;
        expander.ownerClassName = "com.ixlevan.usaeasylistening.Radio" + station;
        String p = "com.ixlevan.usaeasylistening:array/Radio" + station + "_track_";
        android.content.res.Resources r = host.app.getResources();
        return expander.addTracks(host.app, r.getIdentifier(p + "files", null, null), r.getIdentifier(p + "titles", null, null),
                r.getIdentifier(p + "descriptions", null, null), r.getIdentifier(p + "types", null, null)).build();
    }

    private void send(String action, int index) {
        // Every action carries TRACK_INDEX. The tests pass -1 where no track is chosen.
        host.app.startService(new Intent("com.ixlevan.usaeasylistening.audio.action." + action, null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.runStartedServices();
    }

    @Test
    public void playPauseStopAndSkip() {
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send("NEXT", -1);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send("PREVIOUS", -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
        // PLAY prepares and then plays. Resuming from a pause plays without preparing. NEXT and
        // PREVIOUS each prepare a new track, and STOP ends the list, giving nine states.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void playAfterAPauseWhilePreparingPlays() {
        // a track that takes a while to prepare
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        send("PAUSE", -1);
        send("PLAY", -1);
        // Advances the clock 200 ms, past the 100 ms preparation, so the queued play can take
        // effect after the pause and second play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void theNotificationOpensThePlaylistsScreen() {
        send("PLAY", 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent opens the class set as ownerClassName in stationPlaylist and marks
        // that it came from the notification.
        assertEquals("com.ixlevan.usaeasylistening.Radio112737", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    private void playToTheEnd() {
        // 1100 ms is 100 ms past the end of a one-second track. Any services started at completion
        // then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.runStartedServices();
    }

    @Test
    public void theEndOfTheLastTrackStopsWithRepeatOff() {
        send("PLAY", playlist.size() - 1);
        playToTheEnd();
        // With repeat off, the end of the last track stops playback instead of wrapping around.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatingOneTrackPlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        playToTheEnd();
        // With ONE_TRACK the same index stays current and plays again.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void repeatingAllTracksWrapsAround() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", playlist.size() - 1);
        playToTheEnd();
        // With ALL_TRACKS the end of the last track moves to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        // the other station's playlist, saved by its manager
        Radio112739_PlaylistManager.setLoadedPlaylist(stationPlaylist(112739));
        // Saves the other station's playlist to a file through its manager. The loaded playlist is
        // then cleared, so PLAY has to load it from that file.
        host.app.startService(new Intent("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.action.SAVE", null,
                host.app, Radio112739_PlaylistManager.class)
                .putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112739_playlist.json"));
        host.runStartedServices();
        Radio112739_PlaylistManager.setLoadedPlaylist(null);

        Intent load = Radio112739_PlaylistManager.createLoadIntent(host.app, "Radio112739_playlist.json");
        // The service still holds the 112737 playlist from setUp. This PLAY names another playlist
        // id and gives a PendingIntent that loads it, and the TITLE extra becomes the now-playing
        // text.
        host.app.startService(new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.ixlevan.usaeasylistening.Radio112739")
                .putExtra(EXTRA + "TITLE", "Downloaded track")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.runStartedServices();

        assertEquals("com.ixlevan.usaeasylistening.Radio112739", service.getPlaylist().id);
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertEquals("Downloaded track", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
