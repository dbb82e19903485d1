package com.ixlevan.usaeasylistening;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Ordered list of {@link AudioItem}s with a current index, play modes and the last player state.
 * Built by {@link PlaylistExpander} or read by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** why the current index moves on: a user's skip, or the end of a track */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    /** class name of the owning activity */
    public String id;
    /** path of the playlist, also its asset folder */
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String description;
    public String author;
    public String category;
    public String imageUrl;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist() {
    }

    /** @return the item at index, or null for an invalid index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the uri of the item at index, or null */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the index of this very item, or -1 */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** @return the index of the first item with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index on. A manual skip ignores ONE_TRACK and stays on the last track
     * at the end unless repeating all; at the end of a track (AUTOMATIC) ONE_TRACK stays, and the
     * index becomes -1 past the last track unless repeating all.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves the current index back, the mirror of a manual {@link #next}. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    private int randomOtherIndex() {
        if (items.size() == 1) {
            return 0;
        }
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex && currentIndex >= 0 ? index + 1 : index;
    }

    /** @return true when other is the same logical playlist (same owner id) */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when one of the track types is a playlist link, which must be expanded in the
     * background
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is compared with the service's one; nothing to prepare. */
    public static void prepare() {
    }

    /**
     * Builds a playlist from a station's four parallel arrays (files, titles, descriptions, track
     * types), expanding playlist links into the streams they list.
     */
    public static class PlaylistExpander {

        public String path;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
        }

        /** Fills the tracks from the four string arrays. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * One item per entry of the parallel arrays; an entry of type playlist is fetched and
         * replaced by the streams it lists. Blocks while fetching; stops once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.Type type = AudioItem.Type.fromName(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.Type.PLAYLIST) {
                        expandLink(files[i], title, description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the streams of an M3U or PLS playlist link; a link that can't be read adds none. */
        private void expandLink(String url, String title, String description) {
            List<String> uris = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                InputStream in;
                try {
                    in = c.getInputStream();
                } catch (IOException e) {
                    c.disconnect();
                    connection = null;
                    throw e;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String extInfTitle = null;
                    for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                            extInfTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.matches("(?i)file\\d+=.*")) {
                            uris.add(line.substring(line.indexOf('=') + 1).trim());
                            names.add(null);
                        } else if (line.matches("(?i)title\\d+=.*") && !names.isEmpty()) {
                            names.set(names.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                        } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                                && (line.indexOf('=') < 0 || line.contains("://"))) {
                            uris.add(line);
                            names.add(extInfTitle);
                            extInfTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                    c.disconnect();
                    connection = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < uris.size() && !cancelled; i++) {
                String name = names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : title;
                items.add(new AudioItem(uris.get(i), name, description, AudioItem.Type.LIVE_STREAM));
            }
        }

        /** @return the playlist, or null once cancelled */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** Stops the expansion; may be called from another thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return true before the expansion started */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /** @return true while expanding */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Loads a playlist from a private file of the app, or saves one to it, as JSON with the time
     * it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;

        /** when the loaded file was saved, in epoch milliseconds */
        public long timestamp;

        private Playlist playlist;

        /** a loader that reads */
        public PlaylistLoader() {
        }

        /** a loader that writes the given playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; malformed content leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
            }
        }

        /** @return the playlist read by {@link #load} */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("source", p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("imageUrl", p.imageUrl);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.imageUrl = json.optString("imageUrl", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
