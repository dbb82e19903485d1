package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a background thread.
// Sends a broadcast (using LocalBroadcastManager) when a playlist has been
// loaded, expanded, saved, or if an error is encountered. The broadcast
// intent includes the playlist file name (except when it has been expanded)
// and/or the playlist id. The actual Playlist object is not passed in the
// broadcast Intent; instead it is kept in the static variable 'sCurrentPlaylist'
// after it is loaded or expanded.
//
// Also saves the last status persistently under the key "STATUS"
// (the PlaylistStatus's .name()).
public class Radio112770_PlaylistManager extends IntentService {

    // Maximum age (in ms) after which a playlist is considered "stale"
    // when the caller doesn't give one.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = (long) 1*24*60*60*1000; // 1 day

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * These three are volatile because CANCEL sets them from onStartCommand on the main thread
     * while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean mCancelled;

    // Playlist most recently loaded or expanded. Broadcasts only carry the
    // file name and id, so receivers look the playlist up here.
    private static Playlist sCurrentPlaylist;

    private LocalBroadcastManager mLBM;

    /**
     * The name given to super is used for the IntentService worker thread.
     */
    public Radio112770_PlaylistManager() {
        super("Radio112770_PlaylistManager");
    }

    // Usage: 
    //   Intent intent = Radio112770_PlaylistManager.createLoadIntent(context, filename);
    //   context.startService(intent);
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio112770_PlaylistManager.ACTION_LOAD, null, context, Radio112770_PlaylistManager.class);
        intent.putExtra(Radio112770_PlaylistManager.EXTRA_FILENAME, filename);
        // Max age = 0: the playlist is never treated as stale
        intent.putExtra(Radio112770_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. The
     * status is set accordingly, except after a cancel, which the caller reports.
     */
    private Playlist loadPlaylist(String fileName, long playlistMaxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // synchronously load playlist file
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or encountered an error.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAge = now - loader.timestamp;
                    // A max age of 0 or less turns the staleness check off. A negative age
                    // (timestamp in the future) also counts as stale. Example: with the one-day
                    // default of 86,400,000 ms, a file saved 25 hours ago is 90,000,000 ms old, so
                    // it is STALE.
                    if ((playlistMaxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > playlistMaxAgeMillis))) {
                        // Playlist is "stale", should be re-downloaded.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefsPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.";
    }
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences file name as setStatus. When no status has been stored
        // yet, this returns UNKNOWN.
        SharedPreferences sPrefs = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager", Context.MODE_PRIVATE);
        if ((sPrefs != null) && (sPrefs.contains("STATUS"))) {
            // valueOf throws NullPointerException, IllegalArgumentException (if the enum doesn't exist)
            status = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        else {
            return false;
        }
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * This static is shared by every instance and by callers on other threads.
     */
    static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { sCurrentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        mLBM = LocalBroadcastManager.getInstance(this);
    }

    // CANCEL is handled here so it takes effect while onHandleIntent is still busy
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here on the main thread, because onHandleIntent only sees queued intents
        // after the current one finishes. mCancelled is never reset, so later LOAD or EXPAND
        // intents handled by this same instance report cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }
        // CANCEL is still queued for onHandleIntent, which just returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop loading playlist file(s), unless saving
        if (mStatus != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // stop expanding playlist
        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Runs on the IntentService worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading reports true
                // from this point on.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day if the caller didn't give a maximum age
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty file name gives ERROR_LOADING without touching the loader.
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);
                    // Cancellation is checked after loading. It takes priority even if a playlist
                    // was returned, and the broadcast is then ERROR with CANCELLED_LOADING.
                    if (mCancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Copy playlist ref to static var so it can be saved later if needed.
                            Intent outIntent = new Intent();
                            outIntent.setAction(PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the intent goes to mLBM, because receivers read
                            // the playlist from sCurrentPlaylist rather than from the intent.
                            sCurrentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, fileName);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mLBM.sendBroadcast(outIntent);
                        }
                        return;
                    }
                    else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING. Receivers use it to tell
                        // these cases apart.
                        outIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        mLBM.sendBroadcast(outIntent);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The playlist to expand comes from sCurrentPlaylist
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND only works after a successful LOAD or a setCurrentPlaylist call.
                // Otherwise it ends with ERROR_EXPANDING.
                Playlist playlist = sCurrentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Callers must pass all four array resource ids. The default is 0.
                final int filesRid = intent.getIntExtra(EXTRA_FILES_RES, 0);
                final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                final int descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                final int typesRid = intent.getIntExtra(EXTRA_TYPES_RES, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes this test. savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding =
                    ( (!"".equals(fileName)) &&
                      (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
                Playlist expandedPlaylist = null;
                // This only catches a CANCEL that arrived before expansion started.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Read the track arrays from resources
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        expandedPlaylist = null;
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesRid);
                            String[] titles = resources.getStringArray(titlesRid);
                            String[] descriptions = resources.getStringArray(descriptionsRid);
                            String[] types = resources.getStringArray(typesRid);
                            // Copy the playlist's own data to the expander object
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation is checked before the result is used, so a cancelled expansion
                // never replaces sCurrentPlaylist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist. PLAYLIST_EXPANDED carries only the id, not
                        // a file name.
                        sCurrentPlaylist = expandedPlaylist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mLBM.sendBroadcast(outIntent);
                    }
                    if (saveAfterExpanding) {
                        // save after expanding
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                    else {
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sCurrentPlaylist holds when this intent is handled.
                Playlist playlist = sCurrentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Don't need to do anything here --
                // cancellation is done by onStartCommand
                return;
            }
        }
    }

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING. In that case the ERROR
     * broadcast carries the file name only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) &&
            (fileName != null) &&
            (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy does not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // synchronously save playlist
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent outIntent = new Intent();
                    outIntent.setAction(PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, fileName);
                    mLBM.sendBroadcast(outIntent);
                    return;
                } catch (IOException e) {
                    // Saving failed.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }

    /**
     * commit writes synchronously, so getStatus called from other components sees the new value at
     * once. It must use the same file name as getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences sPrefs = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager", Context.MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor sEdit = sPrefs.edit();
            if (sEdit != null) {
                sEdit.putString("STATUS", mStatus.name());
                sEdit.commit();
            }
        }
    }

    /**
     * The file name and id are only added when non-null. EXTRA_STATUS is always present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null) {
            outIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLBM.sendBroadcast(outIntent);
    }

    // Intent actions:
    //   LOAD
    //     -> PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
    //   CANCEL
    //     -> stops the current load or expansion
    //   EXPAND
    //     -> PLAYLIST_EXPANDED or ERROR
    //   SAVE
    //     -> PLAYLIST_SAVED or ERROR

    public static final String ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.SAVE";
    public static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RES = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // max age of playlists, in milliseconds, after which they are
    // considered stale
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Whether the expanded playlist should be saved to EXTRA_FILENAME
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.ERROR";

}
