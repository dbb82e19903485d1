package com.ixlevan.usaeasylistening;

/**
 * The audio cache settings, read where no Context is at hand.
 */
public final class CacheSettings {

    private static boolean cacheEnabled = true;
    private static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    /** @return true when downloaded files are kept in the audio cache */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** @return true when queued files are downloaded without being asked again */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
