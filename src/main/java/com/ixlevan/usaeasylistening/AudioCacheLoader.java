/*
 * Restores a saved cache index: the intent names a private file, whose JSON is parsed by
 * AudioCacheMap.read and registered with AudioCacheService under that same name. Every intent ends
 * in exactly one local broadcast carrying the file name and the merge-and-delete flag copied from
 * the request, false when absent.
 */
package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index from a private file of the app, registers it with
 * {@link AudioCacheService#registerCache} and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These strings equal AudioCacheSaver's, so EXTRA_FILENAME is the same key in both services.
     */
    private static final String PREFIX = "com.ixlevan.usaeasylistening.";
    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Try-with-resources closes the stream even when parsing or registering throws.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // A missing file is an expected outcome, reported without a stack trace.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
