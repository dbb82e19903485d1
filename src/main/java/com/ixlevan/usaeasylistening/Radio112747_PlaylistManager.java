/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also records a PlaylistStatus in shared
 * preferences, which the static helpers read back so other components can query progress without a
 * service instance. A successful load or expand puts its playlist in the static loadedPlaylist
 * slot, and expand and save both work from that slot, so a load (or setLoadedPlaylist) has to come
 * first. Cancel requests are caught in onStartCommand on the main thread, where they flag the
 * service and stop any active loader or expander.
 */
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

/**
 * An IntentService subclass for handling asynchronous playlist tasks, such
 * as loading, expanding and saving.
 *
 */
public class Radio112747_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance within the process. It is written by a
     * successful load or expand and by setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read this to cancel
     * work the worker thread started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the cancel action in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts take their STATUS extra
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio112747_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Radio112747_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String globalFilename) {
        // Explicit component intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, globalFilename);
        // Default to treat cached playlists as never expired
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the given playlist (if cache not expired).
     *
     * Function runs on a worker thread and takes a long time. Do not call from
     * the main activity's UI thread.
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on a stale cache, missing file, I/O error, or a loader that was cancelled
        // or failed. A cancelled loader sets no status here; a failed one sets ERROR_LOADING.
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel in onStartCommand or onDestroy can
        // mark this same loader CANCELLED while load() is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load() runs, so time spent loading does not add to the
                // cache's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check age of cache.
                    long age = (nowMillis - loader.timestamp);
                    if ((maxAgeMillis > 0) &&
                            ((age < 0) || (age > maxAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored enum name goes through valueOf,
     * so renaming a PlaylistStatus constant makes an older stored name throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        // This preferences file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences settings = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112747.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(name);
        }
        return rval;
    }

    /**
     * The action and broadcast constants below begin with this prefix; the extra keys use a
     * different one.
     */
    public static String getPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent will act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String globalFilename) {
        // A null or empty filename or a null playlist fails right away; the status is set before
        // broadcastError so the broadcast carries ERROR_SAVING.
        if ((playlist == null) || (globalFilename == null) || "".equals(globalFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(globalFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so its save() can write it, and stores it in the
            // field, which onDestroy checks together with the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, globalFilename);
                // SAVED is persisted before PLAYLIST_SAVED goes out, so a receiver that calls
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Radio112747_PlaylistManager.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, globalFilename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(globalFilename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from any thread sees the new
     * value, not the earlier one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112747.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field as its STATUS extra, so every caller
     * sets the status first; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String globalFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio112747_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (globalFilename != null) {
            intent.putExtra(EXTRA_FILENAME, globalFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component,
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING; UNKNOWN and every finished or failed state give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True only for SAVING or EXPANDING; the save that can follow an expansion passes from
     * EXPANDING through SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this instance stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader that is pending or running is marked CANCELLED, except while the status is
        // SAVING, when the loader in the field is the one doing the save and is left as it is.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a load, expand and
        // save sent in sequence run in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours; createLoadIntent always sends 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: even with a playlist in hand, a set flag or
                    // a cancelled loader or expander leads to CANCELLED_LOADING and an ERROR
                    // broadcast rather than PLAYLIST_LOADED.
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(Radio112747_PlaylistManager.PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // Let the main activity know that the playlist
                            // cache is either expired or does not yet exist.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(Radio112747_PlaylistManager.PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Radio112747_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion needs a loaded playlist; without one the outer else reports
                // ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(Radio112747_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio112747_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio112747_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio112747_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String globalFilename = intent.getStringExtra(Radio112747_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not the empty string; a
                    // null filename passes this test and then reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(globalFilename) &&
                            intent.getBooleanExtra(Radio112747_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion begins ends the request here, with the id
                    // of the loaded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel can reach it mid-expansion; the
                            // metadata fields are copied from the loaded playlist before expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion, so an expander cancelled partway gives
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // loadedPlaylist still holds the playlist from before expansion here; the
                        // expanded one replaces it just before the PLAYLIST_EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(Radio112747_PlaylistManager.PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, globalFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio112747_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null loadedPlaylist or a missing
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Radio112747_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (Radio112747_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This case is handled in onStartCommand (not here) so that it takes effect
                // immediately on the main thread, instead of queuing up in the worker thread.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the flags while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (Radio112747_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Sets the flag before touching the loader and expander, so the worker's later
                // checks see the cancellation even if neither object exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The load action for getting playlist info.
     * <p/>
     */
    public static final String ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.action.LOAD";

    /**
     * The expand action for expanding a loaded playlist.
     * <p/>
     */
    public static final String ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.action.EXPAND";

    /**
     * The save action for storing loaded or expanded playlist.
     * <p/>
     */
    public static final String ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.action.SAVE";

    /**
     * The cancel action for a given run.
     * <p/>
     */
    public static final String ACTION_CANCEL = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String PLAYLIST_LOADED      = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED  = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED    = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED       = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR                = "com.ixlevan.usaeasylistening.Radio112747.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the intents this service receives and the broadcasts it sends.
     */
    private static final String EXTRA_FILENAME                = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID            = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID             = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                  = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms (one day), which fits in an int before widening to long;
     * used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
