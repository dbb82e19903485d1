/*
 * Reads the tags of an asset's audio through TrackInfo.read in doInBackground and hands the result
 * to the callback in onPostExecute.
 */
package com.ixlevan.usaeasylistening;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is used; any further ones are ignored.
            InputStream in = files[0].createInputStream();
            try {
                return TrackInfo.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failure to open, read or close becomes a null result, so the callback must accept
            // null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
