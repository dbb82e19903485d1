/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. Callers send action intents, such as the one
 * createLoadIntent builds; onHandleIntent dispatches on the action, loadPlaylist and savePlaylist
 * drive a Playlist.PlaylistLoader, and expansion builds a new playlist from four string-array
 * resources through a Playlist.PlaylistExpander. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Each step writes a PlaylistStatus both to a field and to shared preferences,
 * so the static readStatus helpers can query progress from other components. A cancel request is
 * handled on the main thread in onStartCommand, which flags the running loader or expander.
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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112766_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences file all share this prefix, which lets
     * getActionPrefix match every one of them; the extras keys use a different prefix and do not
     * match it.
     */
    private static final String BASE_NAME = "com.ixlevan.usaeasylistening.Radio112766.PlaylistManager";
    private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
    private static final String PREFS_NAME = BASE_NAME;
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance and is visible to other classes through
     * getCurrentPlaylist; only a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio112766_PlaylistManager() {
        super("Radio112766_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only enforces positive
     * ages; an intent without this extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio112766_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Attempt to load the playlist specified in filename, rejecting it when it is older than
     * maxAgeMillisecs (if that is positive).
     *
     * @return On success, return the loaded playlist.  Return null on failure, and set a variety
     *     of status values.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is also stored in the field so that a cancel arriving on the main thread can
        // mark it CANCELLED while load runs.
        final Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started rather than from when the read finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel becomes CANCELLED_LOADING in the caller. A failure without a cancel
                // sets ERROR_LOADING, and that is what the not-loaded broadcast reports.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Worked example: now = 10,000 and timestamp = 9,000 give an age of 1,000; with a
                // max age of 500 that is STALE, and with a max age of 0 the check is skipped. A
                // timestamp later than now gives a negative age, which also counts as stale.
                final long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, and AudioService is told before
                // onHandleIntent sends the loaded broadcast.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from the ERROR_LOADING
                // used for other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance and reports UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The trailing dot makes the prefix match every action and broadcast name built from
     * BASE_NAME.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    /**
     * Lets other components seed the shared playlist, so that an expand or save can run without a
     * prior load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // TODO Validate filename.  Don't allow directory paths.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing because onDestroy skips cancelling the loader while the
            // status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a loader left from an earlier load can no longer be
            // reached by a cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException ex) {
            	ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // On failure only the error broadcast is sent; the saved broadcast below goes out
                // only after save returns without an exception.
                broadcastError(filename, null);
                return;
            }
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            // A null playlist, a null filename and an empty filename all end here as ERROR_SAVING
            // with an error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first for broadcastError, then commit writes the preference
     * synchronously, so readStatus in another component sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
        	final SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(PREFS_STATUS_KEY, status.name());
	        	// TODO Check for errors.
	        	editor.commit();
	        }
        }
    }

    /**
     * The broadcast carries whatever status is current at send time, so each caller sets the
     * failure status first; receivers read EXTRA_STATUS to tell the failures apart.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the last persisted status, which remains in preferences after the service
     * has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready before any intent is handled
        // because onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a write is not
        // cut short; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
                // the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // This runs after loadPlaylist returns, so a cancel raised during the load
                // overrides any status it set, even FRESH, and the result is dropped without
                // touching currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here on the load path, just before
                        // receivers are told its id.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }

                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers the reason, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is read once, so a later setCurrentPlaylist does not change the
                // playlist being expanded.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String inputPlaylistId = inputPlaylist.id;
                Playlist outputPlaylist = null;

                // The four ids must name string-array resources; the 0 default names none.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Worked example: an empty filename gives save = false whatever the flag says,
                // while a null filename with the flag set gives save = true, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;

                // A cancel that arrived before this intent was handled skips the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expand runs so a cancel can
                            // reach it; it keeps the input's id and name, and the lines below copy
                            // the other metadata across.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                expander.description = inputPlaylist.description;
                                expander.author = inputPlaylist.author;
                                expander.category = inputPlaylist.category;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expansion discards any output and leaves currentPlaylist
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }

                if (outputPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the input playlist, before currentPlaylist is replaced
                    // with the output.
                    AudioService.onPlaylistExpanded(inputPlaylist);

                    if (outputPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving happens after the expanded broadcast, so the persisted status moves
                    // on from EXPANDED to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(outputPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save always writes the shared current playlist; the intent supplies only the
                // filename.
                Playlist playlistToSave = currentPlaylist;
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This doesn't do anything.  Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only see it after
        // the running request finishes; the intent is still passed to super and reaches
        // onHandleIntent, where it has no effect, and stopSelf leads to onDestroy, which cancels
        // again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
