/*
 * Unlike a SHOUTCAST server, which relays an encoder's MP3 or AAC stream, it generates an
 * uncompressed 8-bit WAV tone itself. It builds its status figures from its own open streams and
 * from system properties.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' stream servers (README: "Stand-ins"), on loopback.
 * It serves, for station N:
 * <ul>
 * <li>/N/live and any other /N/name: an endless live stream, a WAV tone (8 kHz, 8 bit, mono)
 * sent at its real rate;</li>
 * <li>/N/listen.pls: a playlist link (PLS) listing the station's streams /N/hq and /N/lq;</li>
 * <li>/N/track.wav: a three-second recording, tagged with a RIFF INFO chunk;</li>
 * <li>/7.html: the SHOUTCAST-style status page: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and song title, computed from the open
 * streams and the settings.</li>
 * </ul>
 * Settings (system properties): station.port (default 8765, or the first argument),
 * station.maxListeners (100), station.offline (false), station.song, station.artist,
 * station.album, station.year.
 * Start: {@code java stubs/server/stationserver/StationServer.java [port]}
 */
public class StationServer {

    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final List<String> listeners = new ArrayList<String>();
    private int peakListeners;
    private String lastStation = "";

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", 8765);
        StationServer s = new StationServer(port);
        s.start();
        System.out.println("station server on http://localhost:" + s.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 3 && parts[1].matches("\\d+")) {
                String station = parts[1];
                String name = parts[2];
                if (name.equals("listen.pls")) {
                    send(exchange, 200, "audio/x-scpls", playlist(exchange, station).getBytes(StandardCharsets.UTF_8));
                } else if (name.equals("track.wav")) {
                    send(exchange, 200, "audio/wav", track(station));
                } else {
                    stream(exchange, station);
                }
            } else {
                send(exchange, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** the figures of the status page, from the open streams */
    private synchronized String statusPage() {
        int current = listeners.size();
        long unique = listeners.stream().distinct().count();
        int max = Integer.getInteger("station.maxListeners", 100);
        // Online status comes from the station.offline property, not from whether a source is
        // connected as on a SHOUTCAST server.
        int status = Boolean.getBoolean("station.offline") ? 0 : 1;
        // The bitrate is fixed by the tone format, 8000 * 8 / 1000 = 64 kbps, rather than reported
        // by a source.
        int bitrate = SAMPLE_RATE * 8 / 1000;
        String song = System.getProperty("station.song",
                lastStation.isEmpty() ? "" : "Station " + lastStation + " tone, " + frequency(lastStation) + " Hz");
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + "," + status + ","
                + peakListeners + "," + max + "," + unique + "," + bitrate + "," + song + "</body></html>";
    }

    private static String playlist(HttpExchange exchange, String station) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + host + "/" + station + "/";
        return "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + base + "hq\nTitle1=Station " + station + " high quality\nLength1=-1\n"
                + "File2=" + base + "lq\nTitle2=Station " + station + " low quality\nLength2=-1\n"
                + "Version=2\n";
    }

    private static int frequency(String station) {
        return 220 + Integer.parseInt(station) % 37 * 10;
    }

    /** an endless tone, sent at its real rate until the listener goes away */
    private void stream(HttpExchange exchange, String station) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
            lastStation = station;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Station " + station);
            // Answers with a plain HTTP 200 and a single icy-name header, unlike SHOUTCAST v1,
            // which replies with an ICY status line and further icy headers.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0x7fffff00, null));
            int freq = frequency(station);
            long sample = 0;
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            while (true) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = tone(freq, sample);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    private static byte tone(int freq, long sample) {
        return (byte) (128 + 60 * Math.sin(2 * Math.PI * freq * sample / SAMPLE_RATE));
    }

    /** three seconds of tone with its RIFF INFO tags */
    private static byte[] track(String station) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        infoField(info, "INAM", "Recording of station " + station);
        infoField(info, "IART", System.getProperty("station.artist", "Station " + station + " ensemble"));
        infoField(info, "IPRD", System.getProperty("station.album", "Station " + station + " recordings"));
        infoField(info, "ICRD", System.getProperty("station.year", "2026"));
        int samples = SAMPLE_RATE * 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wavHeader(samples, info.toByteArray()));
        int freq = frequency(station);
        for (int i = 0; i < samples; i++) {
            out.write(tone(freq, i));
        }
        return out.toByteArray();
    }

    private static void infoField(ByteArrayOutputStream info, String id, String value) throws IOException {
        byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_8);
        info.write(id.getBytes(StandardCharsets.US_ASCII));
        info.write(le32(text.length));
        info.write(text);
        if (text.length % 2 == 1) {
            info.write(0);
        }
    }

    private static byte[] wavHeader(int dataBytes, byte[] info) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        int infoChunk = info == null ? 0 : 8 + info.length;
        h.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        h.write(le32(4 + 24 + infoChunk + 8 + dataBytes));
        h.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        h.write(le32(16));
        h.write(new byte[] {1, 0, 1, 0});
        h.write(le32(SAMPLE_RATE));
        h.write(le32(SAMPLE_RATE));
        h.write(new byte[] {1, 0, 8, 0});
        if (info != null) {
            h.write("LIST".getBytes(StandardCharsets.US_ASCII));
            h.write(le32(info.length));
            h.write(info);
        }
        h.write("data".getBytes(StandardCharsets.US_ASCII));
        h.write(le32(dataBytes));
        return h.toByteArray();
    }

    private static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
