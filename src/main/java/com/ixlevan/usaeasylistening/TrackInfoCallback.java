package com.ixlevan.usaeasylistening;

/**
 * Receives the tags of a file; info is null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
