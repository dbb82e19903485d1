package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache index that is not the current one: SET_DOWNLOADED marks KEY as
 * downloaded to PATH in the index file AUDIO_CACHE_FILENAME and saves it, then broadcasts SAVED
 * (echoing AUTOPLAY and AUTOPLAY_INTENT) or ERROR with the key. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.ixlevan.usaeasylistening.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result;
        try {
            // an index still registered is the one the cache service would save later
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = read(filename);
            }
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, path);
            map.setFlag(key, true);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            result = new Intent(BROADCAST_SAVED)
                    .putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlay != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlay);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_KEY, key));
    }

    /** @return the index in the file, or an empty one when there is no such file */
    private AudioCacheMap read(String filename) throws IOException, JSONException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
