package com.ixlevan.usaeasylistening;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache index, keyed by the URI each file was downloaded from. Written to
 * a private file as JSON by {@link AudioCacheSaver} and read back by {@link AudioCacheLoader}.
 */
public class AudioCacheMap {

    /** Told the outcome of deleting a file that an entry let go of. */
    public interface Listener {
        void onDeleteFinished(String fromUri, String toPath, boolean ok);
    }

    /** shared placeholder for "no map yet" */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** the app's external cache directory */
    private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName()
            + "/cache/audio";

    public Listener listener;
    /** told every change of an entry's state */
    public PlaylistLoader.StatusListener statusListener;

    private final Map<String, CacheItem> entries = new HashMap<String, CacheItem>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean hasEntry(String uri) {
        return entries.containsKey(uri);
    }

    /** @return true when the entry's file has been downloaded */
    public synchronized boolean isInCache(String uri) {
        CacheItem entry = entries.get(uri);
        return entry != null && entry.downloaded;
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        CacheItem entry = entries.get(uri);
        if (entry != null) {
            entry.downloaded = downloaded;
        }
    }

    /** Sets the state of an entry, made if missing, and tells the status listener of a change. */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem entry = entries.get(uri);
            if (entry == null) {
                entry = new CacheItem(null);
                entries.put(uri, entry);
            } else if (entry.state == state) {
                return;
            }
            entry.state = state;
        }
        PlaylistLoader.StatusListener status = statusListener;
        if (status != null) {
            status.onStatusChanged(uri, state);
        }
    }

    /** @return the state of an entry, NONE for an unknown one */
    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem entry = entries.get(uri);
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem entry = entries.get(uri);
        if (entry != null) {
            entry.progress = progress;
        }
    }

    /**
     * @param name a key, a path or a file name
     * @return the file of a known key, a path unchanged, or a file name inside the cache directory
     */
    public synchronized String getPath(String name) {
        CacheItem entry = entries.get(name);
        if (entry != null && entry.fileName != null) {
            name = entry.fileName;
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * Gives an entry a new file. The entry counts as not downloaded until it is flagged again; a
     * file it had before is deleted, and the listener is told the outcome.
     */
    public void setPath(final String uri, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem entry = entries.get(uri);
            if (entry == null || path.equals(entry.fileName)) {
                return;
            }
            oldPath = entry.fileName;
            entry.fileName = path;
            entry.downloaded = false;
        }
        if (oldPath != null && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean ok) {
                    Listener deleted = listener;
                    if (deleted != null) {
                        deleted.onDeleteFinished(uri, oldPath, ok);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** @return a path in the cache directory that no file has yet */
    public String newPath(String uri) {
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** @return a copy of the entry, or the empty item for an unknown one */
    public synchronized CacheItem getItem(String uri) {
        CacheItem entry = entries.get(uri);
        return entry != null ? copy(entry) : CacheItem.empty();
    }

    /**
     * Takes in the entries of another map, which are newer: an entry that knows its file replaces
     * this map's, any other only brings its state and progress.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<String, CacheItem>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = entries.get(e.getKey());
                CacheItem item = e.getValue();
                if (mine == null || item.fileName != null) {
                    entries.put(e.getKey(), copy(item));
                } else {
                    mine.state = item.state;
                    mine.progress = item.progress;
                }
            }
        }
    }

    /** Writes the entries as one JSON object keyed by URI. */
    synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    /** @return a map of the entries written by {@link #write}, without listeners */
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem(entry.optString("fileName", null));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            map.entries.put(uri, item);
        }
        return map;
    }

    private static CacheItem copy(CacheItem entry) {
        CacheItem item = new CacheItem(entry.fileName);
        item.state = entry.state;
        item.downloaded = entry.downloaded;
        item.progress = entry.progress;
        return item;
    }
}
