package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered under a file name ({@link AudioCacheService#getCache}) to that
 * private file of the app, then broadcasts SAVED, CANCELLED (no index is registered under the name)
 * or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ixlevan.usaeasylistening.";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a started foreground service in the foreground, on the channel "audio_cache" that
     * {@link AudioCacheService} made.
     */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_CANCELLED;
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
