/*
 * Fetches the tags at the start of a remote audio file on a background thread and hands them, or
 * null, to a callback on the main thread. doInBackground opens the URL with ten-second connect and
 * read timeouts and lets TrackInfo.read parse the stream, then onPostExecute passes the result on.
 */
package com.ixlevan.usaeasylistening;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from its start.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return TrackInfo.read(connection.getInputStream());
            } finally {
                // Runs whether reading returns or throws, so the connection is closed on both
                // paths.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A network failure, or a stream that ends inside a header, reaches the callback as
            // null, just as a file without known tags does.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
