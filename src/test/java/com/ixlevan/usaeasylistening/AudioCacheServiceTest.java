/*
 * Exercises the download cache through the same start intents and local broadcasts the app uses.
 * Each test starts AudioCacheService actions, lets AppHost run the started services and the main
 * looper, then checks the recorded broadcasts, the cached files and the index files. Every
 * broadcast of the eight cache actions is kept in order in broadcasts, so find returns the first
 * match and states returns the status sequence. Downloads come from the station server on port
 * 8765 that AppHost starts.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The download cache: AudioCacheService with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions, broadcasts and extras are named by appending a suffix to these prefixes. Only
     * intents with exactly these names are sent to the service or recorded.
     */
    static final String ACTION = "com.ixlevan.usaeasylistening.AudioCache.action.";
    static final String BROADCAST = "com.ixlevan.usaeasylistening.AudioCache.broadcast.";
    static final String EXTRA = "com.ixlevan.usaeasylistening.extra.";
    /**
     * A WAV file that the local station server serves. The first test expects it to be longer than
     * 1000 bytes.
     */
    static final String TRACK = "http://localhost:8765/112736/track.wav";

    private AppHost host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;
    /**
     * Counts deliveries of the auto-play PendingIntent. JUnit creates a fresh instance for each
     * test, so each test starts from zero.
     */
    private int autoPlays;

    @Before
    public void setUp() {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // The array is rewritten in place with the full broadcast names before the receiver is
        // registered.
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = BROADCAST + actions[i];
        }
        broadcasts = host.recordLocalBroadcasts(intent -> intent, actions);
    }

    /** the host destroys the service, so that it hears no later test's broadcasts */
    @After
    public void tearDown() {
        cache.onDestroy();
    }

    /**
     * FROM_URI is put after the extras, so it replaces any FROM_URI they carry. The service only
     * runs when the host next runs the started services.
     */
    private void start(String action, String uri, Intent extras) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtras(extras).putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Runs the started services and the main looper until done, for at most ten seconds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The failure message lists every recorded broadcast, which shows how far the service got.
        assertTrue("timed out; broadcasts: " + broadcasts, host.waitUntil(done));
    }

    private Intent await(String name, String extra, String value) throws InterruptedException {
        // The condition's result is not kept, so find runs once more after the wait to return the
        // matching intent.
        runUntil(() -> find(name, extra, value) != null);
        return find(name, extra, value);
    }

    private Intent find(String name, String extra, String value) {
        for (Intent b : broadcasts) {
            if (b.getAction().equals(BROADCAST + name) && value.equals(b.getStringExtra(EXTRA + extra))) {
                return b;
            }
        }
        return null;
    }

    /**
     * Status changes in arrival order. A fresh download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().equals(BROADCAST + "STATUS_CHANGE")) {
                states.add(b.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /**
     * Puts a file in the cache and returns it, taken from the TO_PATH of the DOWNLOADED broadcast
     * for that URI.
     */
    private File download(String uri) throws InterruptedException {
        start("DOWNLOAD", uri, new Intent());
        return new File(await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadCachesTheFileAndFiresTheAutoPlayIntent() throws Exception {
        // The PendingIntent from getBroadcast is sent as a global broadcast, so a context receiver
        // counts it, not the local recorder.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoPlays++;
            }
        }, new IntentFilter("test.AUTOPLAY"));
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", TRACK, new Intent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));

        File file = new File(await("DOWNLOADED", "FROM_URI", TRACK).getStringExtra(EXTRA + "TO_PATH"));

        assertTrue(file.length() > 1000);
        assertEquals(file.getPath(), cache.getCachePath(TRACK));
        assertTrue(cache.isInCache(TRACK));
        // Exactly three status changes, and the auto-play intent fires once.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertEquals(1, autoPlays);
    }

    @Test
    public void downloadOfACachedFileReportsItAlreadyInCache() throws Exception {
        File file = download(TRACK);
        // Clears the list so that only the second request's broadcasts are checked.
        broadcasts.clear();
        start("DOWNLOAD", TRACK, new Intent());
        // One pass is enough here, because a cached file is reported while the intent is handled,
        // with no background download.
        host.runStartedServices();

        assertEquals(file.getPath(), find("ALREADY_IN_CACHE", "FROM_URI", TRACK).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("READY"), states());
        assertNull(find("DOWNLOADING", "FROM_URI", TRACK));
        // no download runs, so the download notification goes
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws Exception {
        File old = download(TRACK);
        broadcasts.clear();
        // Called directly, not through an intent. The new path must differ from the old one, and
        // the old file is deleted.
        cache.download(TRACK, true, false, null);

        File fresh = new File(await("DOWNLOADED", "FROM_URI", TRACK).getStringExtra(EXTRA + "TO_PATH"));
        // find searches the whole list, so the order of this wait and the one above does not
        // matter.
        await("DELETED", "TO_PATH", old.getPath());

        assertNotEquals(old, fresh);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void downloadOfAMissingUrlReportsItsError() throws Exception {
        String uri = "http://localhost:8765/nothing";
        start("DOWNLOAD", uri, new Intent());

        // A 404 from the server ends in an ERROR status with the message "uri: 404 Not Found", and
        // no file is left at the cache path.
        runUntil(() -> states().contains("ERROR"));
        assertTrue(find("ERROR", "ERROR_MESSAGE", uri + ": 404 Not Found") != null);
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void downloadRefusesAnHtmlPage() throws Exception {
        start("DOWNLOAD", "http://localhost:8765/7.html", new Intent());

        runUntil(() -> states().contains("ERROR"));
        // The server's text/html content type alone makes the download fail, with that type in the
        // message.
        assertTrue(find("ERROR", "ERROR_MESSAGE", "http://localhost:8765/7.html: text/html") != null);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download(TRACK);
        start("DELETE", TRACK, new Intent());

        await("DELETED", "FROM_URI", TRACK);
        assertFalse(file.exists());
        assertFalse(cache.isInCache(TRACK));
        // After the delete the entry still exists, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A live stream never ends, so the download is still running when it is cancelled. Its
        // partial file, named by DOWNLOADING, must be removed.
        String live = "http://localhost:8765/112737/live";
        start("DOWNLOAD", live, new Intent());
        File file = new File(await("DOWNLOADING", "FROM_URI", live).getStringExtra(EXTRA + "TO_PATH"));
        cache.cancelDownload(live);

        runUntil(() -> states().contains("CANCELLED"));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheIndexIsSavedAndLoadedBack() throws Exception {
        cache.switchToFile("saved_index.dat");
        File file = download(TRACK);
        await("SAVED", "FILENAME", "saved_index.dat");

        AudioCacheService.registerCache("saved_index.dat", null);
        // A second AppHost keeps its own map of services, so this is a new AudioCacheService. It
        // must rebuild the entry only from the saved index file.
        AudioCacheService other = new AppHost().service(AudioCacheService.class);
        other.switchToFile("saved_index.dat");
        await("LOADED", "FILENAME", "saved_index.dat");

        assertTrue(other.isInCache(TRACK));
        assertEquals(file.getPath(), other.getCachePath(TRACK));
        other.onDestroy();
    }

    @Test
    public void mergeAndDeleteFoldsAnOldIndexIntoTheCurrentOne() throws Exception {
        // Writes an old index by hand into the app's private files, holding one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(TRACK, CacheItem.CacheState.DOWNLOADED);
        old.setPath(TRACK, "/sdcard/old.wav");
        old.setFlag(TRACK, true);
        try (OutputStream out = host.app.openFileOutput("old_index.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        cache.switchToFile("merged_index.dat");
        cache.mergeAndDelete("old_index.dat");

        // Merging loads the old file, which broadcasts LOADED with its name, and then deletes the
        // file. The merged entry keeps the old path as it was stored.
        await("LOADED", "FILENAME", "old_index.dat");
        runUntil(() -> !host.app.getFileStreamPath("old_index.dat").exists());
        assertTrue(cache.isInCache(TRACK));
        assertEquals("/sdcard/old.wav", cache.getCachePath(TRACK));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedByTheUpdater() throws Exception {
        // The download is queued for the first index and the current index is switched before it
        // finishes.
        cache.switchToFile("first_index.dat");
        cache.download(TRACK, false, false, null);
        cache.switchToFile("second_index.dat");

        String path = await("DOWNLOADED", "FROM_URI", TRACK).getStringExtra(EXTRA + "TO_PATH");
        // The finished download is recorded in first_index.dat, read back here, and not in the
        // index now in use.
        assertFalse(cache.hasEntry(TRACK));
        try (InputStream in = host.app.openFileInput("first_index.dat")) {
            AudioCacheMap first = AudioCacheMap.read(in);
            assertTrue(first.isInCache(TRACK));
            assertEquals(path, first.getPath(TRACK));
        }
    }
}
