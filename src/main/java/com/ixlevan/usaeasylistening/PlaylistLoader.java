package com.ixlevan.usaeasylistening;

/**
 * Something that loads in the background and reports the state of what it loads by name.
 */
public interface PlaylistLoader {

    /** Told each change of state of a named entry. */
    interface StatusListener {
        void onStatusChanged(String name, CacheItem.CacheState status);
    }
}
