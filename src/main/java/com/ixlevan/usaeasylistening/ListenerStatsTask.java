package com.ixlevan.usaeasylistening;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from the status page {@code /7.html} of the
 * stream's server. On failure the callback gets the url and an error code (-1: the page could not
 * be fetched, -3: it is not a status page), then {@link ListenerStats#empty()}.
 */
public class ListenerStatsTask extends TrackInfoTask<String, ListenerStats> {

    public interface LoadCallback {
        void onLoaded(ListenerStats stats);

        default void onError(String url, int errorCode) {
        }
    }

    static final int ERROR_NOT_FETCHED = -1;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    public ListenerStatsTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTCAST servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0 && bytes.size() < 65536; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        ListenerStats stats = ListenerStats.parse(page);
        if (stats == null) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        callback.onLoaded(stats);
    }
}
