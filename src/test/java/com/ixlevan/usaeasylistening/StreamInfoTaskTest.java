/*
 * Runs ListenerStatsTask against a station server, an unreachable port and a plain HTML page, and
 * collects its callbacks in order. It also feeds TrackInfo.read a hand-built ID3v2.3 tag with
 * three text frames.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The status page fetch and its failures, and the file tags that the info dialog reads. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    /**
     * Each callback appends here: a ListenerStats on success, an Integer error code on failure.
     * The tests expect a failure to be followed by ListenerStats.empty().
     */
    private final List<Object> results = new ArrayList<>();

    private void fetch(String url) throws InterruptedException {
        new ListenerStatsTask(new ListenerStatsTask.LoadCallback() {
            @Override
            public void onLoaded(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String failed, int errorCode) {
                results.add(errorCode);
            }
        }).execute(url);
        // Stops polling once ListenerStats.empty() has arrived, as it does after an error code, or
        // once a single non-error result is in. The boolean from waitUntil is ignored, so a
        // timeout surfaces in the assertions.
        new AppHost().waitUntil(() -> results.contains(ListenerStats.empty()) || results.size() == 1 && !(results.get(0) instanceof Integer));
    }

    @Test
    public void readsTheSevenFiguresOfTheStatusPage() throws Exception {
        // Expects a station server on 8765. With its defaults, the page gives status 1, bitrate
        // 8000 * 8 / 1000 = 64 and 100 maximum listeners.
        fetch("http://localhost:8765/112736/live");
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(1, stats.status);
        assertEquals(64, stats.bitrate);
        assertEquals(100, stats.maxListeners);
    }

    @Test
    public void aServerThatDoesNotAnswerIsReportedAsNotFetched() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails before any page is
        // read.
        fetch("http://localhost:1/stream");
        assertEquals(List.of(ListenerStatsTask.ERROR_NOT_FETCHED, ListenerStats.empty()), results);
    }

    @Test
    public void aPageWithoutTheFiguresIsReportedAsNoStatusPage() throws Exception {
        // Port 0 takes a free loopback port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>it works</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            fetch("http://localhost:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        assertEquals(ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE, results.get(0));
        assertSame(ListenerStats.empty(), results.get(1));
    }

    @Test
    public void readsTheTagsOfAnMp3() throws Exception {
        byte[] frames = concat(frame("TPE1", "Artist"), frame("TALB", "Album"), frame("TYER", "1999"));
        // The header is the marker, version 3, revision 0 and no flags, then a four-byte syncsafe
        // size whose last byte holds the frame bytes. Here that is 17 + 16 + 15 = 48, which stays
        // below the 128 one syncsafe byte can hold.
        byte[] header = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.length};
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(concat(header, frames)));
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[16])));
    }

    /**
     * Builds the 10-byte frame header (four-character id, size, two flag bytes), then an encoding
     * byte left at 0, then the text. The size counts that encoding byte, so "Artist" gives f[7] =
     * 7 and 17 bytes in all.
     */
    private static byte[] frame(String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[11 + value.length];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, f, 0, 4);
        f[7] = (byte) (value.length + 1);
        System.arraycopy(value, 0, f, 11, value.length);
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
