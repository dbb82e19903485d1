/*
 * Runs each download request on one worker thread, in the order the requests arrive, and reports
 * every step as a local broadcast tagged with the request's URI and cache filename. onStartCommand
 * either records a cancel time or counts a job and queues download. When a job ends, the worker
 * posts back to the main thread, which lowers the count and stops the service at zero. A request
 * is checked against the recorded cancel times before it connects and again on every buffer it
 * reads.
 */
package com.ixlevan.usaeasylistening;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one after the other, for {@link AudioCacheService}, and reports with
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action
 * calls off the downloads of a URI that were asked for before it.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.ixlevan.usaeasylistening.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** the least time between two PROGRESS broadcasts of a download, in milliseconds */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Bound to the main looper so that jobs is only read and written on the main thread and needs
     * no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** the TIMESTAMP of the last CANCEL of each URI */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * A single thread, so downloads never overlap. It is created in onCreate, and shutdownNow in
     * onDestroy interrupts the download in progress.
     */
    private ExecutorService executor;
    /** downloads asked for and not finished; main thread only */
    private int jobs;
    /**
     * Holds the newest startId, because stopSelf(int) only stops the service when given the most
     * recent id.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded before either branch so that a later stopSelf always uses the newest id.
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP is stamped with the current time, so it calls off every
            // request for that URI queued before it.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // With no download pending, no worker post will come to stop the service, so the
            // cancel path stops it itself.
            if (jobs == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Raised on the main thread before queuing; the matching decrement is posted back to the
        // main thread after download returns, even when it broadcast an error.
        jobs++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: starts 1 and 2 queue two jobs. The first to end takes jobs from
                        // 2 to 1, and the second takes it to 0 and calls stopSelf(2).
                        if (--jobs == 0) {
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI calls it off.
        // Equal times also count as cancelled.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** Runs on the worker thread. A file that is there already is kept unless OVERWRITE is set. */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // An existing file is reported as DOWNLOADED without a connection and without the cancel
        // check.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(request);
            return;
        }
        // Checked before connecting, so a cancelled request in the queue costs no network traffic.
        if (isCancelled(request)) {
            broadcast(reply(BROADCAST_CANCELLED, request));
            return;
        }
        broadcast(reply(BROADCAST_DOWNLOADING, request).putExtra(EXTRA_TO_PATH, file.getPath()));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout surfaces as an IOException, which the catch below turns into ERROR after
            // deleting the file.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes ERROR, with the code and message, before the file
            // is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, fromUri + ": " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared; for example "text/html;
            // charset=UTF-8" is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(request, fromUri + ": " + type);
                return;
            }
            if (save(connection, file, request)) {
                broadcastDownloaded(request);
            } else {
                // A cancelled transfer leaves no partial file behind.
                file.delete();
                broadcast(reply(BROADCAST_CANCELLED, request));
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(request, fromUri + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** @return false when the download was called off before its end */
    private boolean save(HttpURLConnection connection, File file, Intent request) throws IOException {
        // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting at 0 makes the first chunk always broadcast PROGRESS.
        long nextReport = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked once per read of up to 8192 bytes, before that chunk is written.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                // Throttles PROGRESS. For example, a chunk at 0 ms reports and sets nextReport to
                // 500, chunks up to 499 ms stay silent, and the first chunk at 500 ms or later
                // reports again.
                if (now >= nextReport) {
                    nextReport = now + PROGRESS_INTERVAL;
                    broadcast(reply(BROADCAST_PROGRESS, request).putExtra(EXTRA_TO_PATH, file.getPath())
                            .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    /** Echoes AUTOPLAY and AUTOPLAY_INTENT; the cache service fires the intent. */
    private void broadcastDownloaded(Intent request) {
        Intent downloaded = reply(BROADCAST_DOWNLOADED, request)
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // AUTOPLAY_INTENT is copied only when the request carried one.
        PendingIntent autoPlay = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlay != null) {
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlay);
        }
        broadcast(downloaded);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(reply(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** @return a broadcast that names the download it reports on */
    private static Intent reply(String action, Intent request) {
        // Copies FROM_URI and AUDIO_CACHE_FILENAME so a receiver can tell which request a
        // broadcast belongs to.
        return new Intent(action)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }

    private void broadcast(Intent intent) {
        // Adding the default category means a receiver's IntentFilter must list CATEGORY_DEFAULT
        // to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
