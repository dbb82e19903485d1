package com.ixlevan.usaeasylistening;

/**
 * Listener statistics of a live stream, from its server's status page (seven values: current
 * listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate, song
 * title).
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats();

    /** 0 when the stream is offline */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** @return the one instance that stands for "no statistics" */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** @return the song title, "" when none */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return the statistics in the body of a status page, or null when it does not hold seven
     * values with six numbers first
     */
    static ListenerStats parse(String page) {
        String body = page;
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().lastIndexOf("</body>");
        if (start >= 0 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        String[] values = body.trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            stats.songTitle = values[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
