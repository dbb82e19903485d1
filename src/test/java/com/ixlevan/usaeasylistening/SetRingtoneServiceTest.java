/*
 * Starts SetRingtoneService with an audio item, its folder and a ringtone type, runs it through
 * AppHost, and checks which of its two local broadcasts arrives. A served remote file must become
 * the default ringtone: its media row has IS_RINGTONE set and a RELATIVE_PATH of the Ringtones
 * directory, and its content can be read. A missing file must yield only ERROR and leave the
 * default alarm unset.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

/** Setting a track as ringtone, as the station screens ask SetRingtoneService to. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    static final String PREFIX = "com.ixlevan.usaeasylistening.SetRingtoneService.";

    /**
     * Remote track for the success case; its content must be at least 2000 bytes long for the read
     * check below.
     */
    static final String TRACK = "http://localhost:8765/112736/track.wav";

    private AppHost host;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        host = new AppHost();
        // Records only the action names, so the tests compare whole lists, and any extra or
        // duplicate broadcast fails.
        broadcasts = host.recordLocalBroadcasts(Intent::getAction, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private void setAsSound(String uri, int type) {
        // Each request sends the same REMOTE_FILE item with only its URI changed. RINGTONE_TYPE
        // takes a RingtoneManager type constant.
        AudioItem item = new AudioItem(uri, "Featured track", "A recording", AudioItem.Type.REMOTE_FILE);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio112736/radio_playlist_485542_504518_112736")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.runStartedServices();
    }

    @Test
    public void setsARemoteFileAsRingtone() throws Exception {
        setAsSound(TRACK, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The new default URI is queried for its IS_RINGTONE flag and RELATIVE_PATH, which shows
        // that the service inserted a media row and not just a setting.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = host.app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(1));
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(ringtone)) {
            // Skipping 2000 bytes checks that the stored content exists and is at least that long.
            assertEquals(2000, in.skip(2000));
        }
    }

    @Test
    public void reportsAnErrorForAMissingFile() {
        setAsSound("http://localhost:8765/nothing", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        // The default alarm must still be null after a failed request.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
