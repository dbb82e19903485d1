package com.ixlevan.usaeasylistening;

/**
 * Snapshot of one entry of the audio cache.
 */
public class CacheItem {

    /** State of a cache entry; the names are broadcast in the cache's STATUS_CHANGE. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem(null);

    public CacheState state = CacheState.NONE;

    /** the cached file */
    public String fileName;

    /** true while the file is in the cache */
    public boolean downloaded;

    /** download progress, in percent */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** @return the placeholder used when there is no cache map */
    public static CacheItem empty() {
        return EMPTY;
    }
}
