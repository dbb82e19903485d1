/*
 * Runs each station's playlist-manager IntentService through its LOAD, SAVE, EXPAND and CANCEL
 * actions. It checks the local broadcasts sent, the shared playlist left behind, and the file and
 * STATUS written. The manager class is found by name from the station number. Its static playlist
 * getter and setter are found by signature through reflection, so a test can hand a playlist in
 * and read the result out. setUp registers a recorder for the five broadcast actions before any
 * service runs. The cancel tests build the service directly, so that CANCEL is delivered before
 * the work intent is handled.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The jobs of the 34 playlist managers, started by intent as the station screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by every extra key; the full key appends a name such as FILENAME or STATUS.
     */
    static final String EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // The range 112736 through 112772 holds 37 numbers. Skipping three leaves the 34 managers
        // named in the class comment, and each runs as its own test named by the number.
        for (int n = 112736; n <= 112772; n++) {
            if (n != 112748 && n != 112749 && n != 112753) {
                list.add(new Object[] {n});
            }
        }
        return list;
    }

    private final int station;
    private final String prefix;
    private final String file;
    private AppHost host;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(int station) {
        this.station = station;
        // Names are namespaced by station: requests use prefix + "action." + name, and replies use
        // prefix + "broadcast." + name.
        prefix = "com.ixlevan.usaeasylistening.Radio" + station + ".PlaylistManager.";
        file = "Radio" + station + "_playlist.json";
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // Each short name is turned into the full station-specific action before the recorder is
        // registered for it.
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = prefix + "broadcast." + actions[i];
        }
        broadcasts = host.recordLocalBroadcasts(intent -> intent, actions);
    }

    private Class<?> manager() throws ClassNotFoundException {
        return Class.forName("com.ixlevan.usaeasylistening.Radio" + station + "_PlaylistManager");
    }

    /** the manager's static setter or getter of its shared playlist, whatever its name */
    private Method sharedPlaylistMember(boolean setter) throws ClassNotFoundException {
        // Matching is by signature alone, so the method's name does not matter: one Playlist
        // parameter means the setter, and no parameters with a Playlist return type means the
        // getter. setAccessible allows private members to be invoked.
        for (Method m : manager().getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            if (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class) {
                m.setAccessible(true);
                return m;
            }
        }
        // With no match, the manager has no static Playlist member to share through, and the test
        // fails here.
        throw new AssertionError("no shared playlist member");
    }

    private void share(Playlist playlist) throws Exception {
        sharedPlaylistMember(true).invoke(null, playlist);
    }

    private Playlist shared() throws Exception {
        return (Playlist) sharedPlaylistMember(false).invoke(null);
    }

    /**
     * Looks up an array resource named Radio<station>_<name> at runtime; getIdentifier returns 0
     * when no such resource exists.
     */
    private int res(String name) {
        return host.app.getResources().getIdentifier("Radio" + station + "_" + name, "array", host.app.getPackageName());
    }

    private Intent intent(String action) throws ClassNotFoundException {
        // Every request carries the playlist file name, and naming the manager class makes the
        // intent explicit.
        return new Intent(prefix + "action." + action, null, host.app, manager()).putExtra(EXTRA + "FILENAME", file);
    }

    private void run(Intent intent) {
        // The intent is started and then run through AppHost, and the tests read the recorded
        // broadcasts as soon as run returns.
        host.app.startService(intent);
        host.runStartedServices();
    }

    private Intent broadcast(String name) {
        // Returns the first recorded broadcast with the given name. If nothing matches, the
        // failure message lists everything that was recorded.
        for (Intent b : broadcasts) {
            if (b.getAction().equals(prefix + "broadcast." + name)) {
                return b;
            }
        }
        throw new AssertionError("no " + name + " in " + broadcasts);
    }

    /** the playlist a screen hands over before it asks for an expansion: no tracks yet */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The path and owner are set as a station screen sets them. build gives a playlist with no
        // items, which EXPAND fills from the track arrays.
        expander.path = "Radio" + station + "/radio_playlist_485542_504518_" + station;
        expander.ownerClassName = "com.ixlevan.usaeasylistening.Radio" + station;
        return expander.build();
    }

    private Intent expandIntent() throws ClassNotFoundException {
        // Passes the resource ids of the four track arrays and asks the manager to save right
        // after expanding. One run therefore yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", res("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void expandAndSave() throws Exception {
        // The template is shared before the intent runs, because the expansion result is read back
        // from the manager's shared playlist.
        share(template());
        run(expandIntent());
    }

    private String savedStatus() {
        return host.app.getSharedPreferences("com.ixlevan.usaeasylistening.Radio" + station + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void expandFetchesThePlaylistLinkAndSavesTheResult() throws Exception {
        expandAndSave();

        assertEquals("com.ixlevan.usaeasylistening.Radio" + station, broadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcast("PLAYLIST_SAVED");
        Playlist expanded = shared();
        String[] files = host.app.getResources().getStringArray(res("track_files"));
        // Stations whose track_files array has three entries carry a playlist link. The expanded
        // playlist then holds four items, and otherwise two. With a link, item 1 is the
        // high-quality stream and item 2 a live stream whose URI ends in /lq.
        boolean link = files.length == 3;
        assertEquals(link ? 4 : 2, expanded.size());
        if (link) {
            assertEquals("Station " + station + " high quality", expanded.getItem(1).title);
            assertTrue(expanded.getItem(2).uri.endsWith("/" + station + "/lq"));
            assertTrue(expanded.getItem(2).type.isLiveStream());
        }
        // Saving must leave the playlist file in the app's files directory, under the name passed
        // as FILENAME.
        assertTrue(new File(host.app.getFilesDir(), file).exists());
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        // A single live-stream item is built without a template, so SAVE is tested on whatever
        // playlist is shared.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.ixlevan.usaeasylistening.Radio" + station, "path");
        share(expander.expand(new String[] {"http://localhost:8765/" + station + "/live"}, new String[] {"Live"},
                new String[] {""}, new String[] {"live_stream"}).build());
        run(intent("SAVE"));

        assertEquals(file, broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(host.app.getFilesDir(), file).length() > 0);
    }

    @Test
    public void loadReadsAFreshSavedPlaylist() throws Exception {
        expandAndSave();
        // Clearing the shared playlist means a non-null result shows that LOAD produced a playlist
        // from the saved file.
        share(null);
        // 86400000 ms is one day, far more than the age of a file written moments ago, so the
        // expected status is FRESH.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        broadcast("PLAYLIST_LOADED");
        Playlist loaded = shared();
        assertNotNull(loaded);
        assertEquals("com.ixlevan.usaeasylistening.Radio" + station, loaded.id);
        assertEquals(host.app.getResources().getStringArray(res("track_files"))[0], loaded.getItem(0).uri);
        assertEquals(PlaylistStatus.FRESH.name(), savedStatus());
    }

    @Test
    public void loadOfAMalformedSavedPlaylistIsAnError() throws Exception {
        // An unterminated JSON array must be reported as ERROR_LOADING, both in the broadcast and
        // in the stored STATUS.
        java.nio.file.Files.write(new File(host.app.getFilesDir(), file).toPath(), "{\"items\": [".getBytes("UTF-8"));
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), savedStatus());
    }

    @Test
    public void loadRejectsAStaleSavedPlaylist() throws Exception {
        expandAndSave();
        // Sleeping 20 ms makes the file older than the 5 ms limit below, so LOAD must report
        // STALE.
        Thread.sleep(20);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));

        assertEquals(PlaylistStatus.STALE.name(), broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutASavedPlaylistIsNotFound() throws Exception {
        // No file was written in this test's fresh app, so the expected status is NOT_FOUND.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelStopsTheLoadThatFollows() throws Exception {
        expandAndSave();
        // Drops the broadcasts from the setup expansion, so only the cancelled load's replies are
        // searched.
        broadcasts.clear();
        // The service is created but not started. This lets CANCEL arrive through onStartCommand
        // first; onHandleIntent is then invoked by reflection for the LOAD, which must report
        // CANCELLED_LOADING.
        IntentService service = Robolectric.buildIntentService((Class<IntentService>) manager(), intent("LOAD"))
                .create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Method handle = manager().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent("LOAD"));
        AppHost.idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelStopsTheExpandThatFollowsWithOneError() throws Exception {
        share(template());
        IntentService service = Robolectric.buildIntentService((Class<IntentService>) manager(), expandIntent())
                .create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Method handle = manager().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expandIntent());
        AppHost.idle();

        // Exactly one broadcast, the ERROR, means a cancelled expansion sends neither EXPANDED nor
        // SAVED. Its status is also stored.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), savedStatus());
    }
}
