/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Requests are intents whose action is getActionPrefix plus an Actions constant, and
 * onHandleIntent dispatches on that action. Every step records its progress through updateStatus,
 * which keeps it in a field and in private shared preferences, so readStatus and the is… helpers
 * can report it from any ContextWrapper. The current playlist lives in a static field: LOAD and
 * EXPAND replace it, while EXPAND and SAVE act on whatever a prior LOAD or setLoadedPlaylist left
 * there. Results go out as local broadcasts, and a CANCEL intent is acted on in onStartCommand on
 * the main thread.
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
 * Service that loads, expands and saves playlists in a background thread.
 *
 * When finished, the resulting playlist is stored, and a local broadcast message is sent.
 */
public class Radio112761_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a service instance and carries the playlist from one request to the
     * next.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a load in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to updateStatus; broadcasts copy its name into the STATUS
     * extra, and onDestroy reads it to spare a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio112761_PlaylistManager() {
        super("Radio112761_PlaylistManager");
    }

    /**
     * Returns the playlist, or null with the reason left in status: ERROR_LOADING, STALE or
     * NOT_FOUND. A cancelled load also returns null but leaves status as LOADING, so the caller
     * decides how to report it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Stored in the field before load starts so a CANCEL or onDestroy arriving mid-load can
        // mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count towards the
                // playlist's age.
                long millisecsNow = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisecs = millisecsNow - loader.timestamp;
                // A max age of zero or less turns the check off. With the one-day default and a
                // timestamp 90,000,000 ms old, age exceeds 86,400,000 and the result is STALE; a
                // timestamp in the future gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // the static field.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every action string is this prefix followed by an Actions constant, e.g. the prefix plus
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112761.PlaylistManager.";
    }

    /**
     * Reads the same preference file and key that updateStatus writes, returning UNKNOWN until
     * something has been stored there.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112761.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent
     * without this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + Actions.LOAD, null, context, Radio112761_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, playlistFilename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets a caller install a playlist that a later EXPAND or SAVE request will work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this manager, so results stay within the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
// a playlist save in progress is allowed to complete
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Marks the loader cancelled by setting its state; loadPlaylist and onHandleIntent
            // check isCancelled once load returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + Actions.LOAD).equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(Extras.FILENAME);
                // default max age of 1 day
                final long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                // A null name broadcasts an error with no FILENAME extra, while an empty name
                // carries the empty string.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Checked after the load completes, so a playlist that loaded successfully is
                    // still discarded if a cancel arrived meanwhile. An expander left in the field
                    // by an earlier EXPAND and since cancelled also makes this load report
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + Actions.PLAYLIST_LOADED);
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // already see the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(Extras.FILENAME, playlistFilename);
                            loadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + Actions.PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left in status: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(Extras.STATUS, status.name());
                            notLoadedIntent.putExtra(Extras.FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + Actions.EXPAND).equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Local snapshot that shadows the static field, so the whole expansion works on
                // one playlist even if setLoadedPlaylist replaces it meanwhile.
                Playlist loadedPlaylist = Radio112761_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id of 0, so callers must supply all four.
                    int embedUrlsResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int embedTitlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int embedDescriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int embedInfoSuffixesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(Extras.FILENAME);
                    // Needs both the flag and a non-empty name. A null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so CANCEL or onDestroy can stop it. The
                                // metadata below is copied from the loaded playlist onto the new
                                // one.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    String embedUrls[] = res.getStringArray(embedUrlsResId);
                                    String embedTitles[] = res.getStringArray(embedTitlesResId);
                                    String embedDescriptions[] = res.getStringArray(embedDescriptionsResId);
                                    String embedInfoSuffixes[] = res.getStringArray(embedInfoSuffixesResId);
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.category = loadedPlaylist.category;
                                    expander.imageUrl = loadedPlaylist.imageUrl;
                                    playlist = expander.expand(embedUrls, embedTitles, embedDescriptions, embedInfoSuffixes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot taken before expansion, and the
                        // static field is then replaced by the expanded playlist.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + Actions.PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        Radio112761_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs inside this request, after the expanded broadcast, so
                        // receivers learn of the expansion before the file is written.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else if (!cancelled || expander != null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + Actions.SAVE).equals(action)) {
                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(Extras.FILENAME));
            } else if ((getActionPrefix() + Actions.CANCEL).equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + Actions.CANCEL).equals(action)) {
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
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED, or ERROR_SAVING when
     * the playlist or name is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist; because status is SAVING,
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + Actions.PLAYLIST_SAVED);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Extras.FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus on another thread sees the new value as soon as
     * this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112761.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status name, so callers must call updateStatus before this. The filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + Actions.ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(Extras.FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first four are request actions handled by this service; the rest name the broadcasts it
     * sends. Each is used after getActionPrefix.
     */
    private static interface Actions {
        static final String LOAD = "action.LOAD";
        static final String EXPAND = "action.EXPAND";
        static final String SAVE = "action.SAVE";
        static final String CANCEL = "action.CANCEL";
        static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
        static final String ERROR = "broadcast.ERROR";
    }

    /**
     * Keys shared by incoming request intents and outgoing broadcasts; receivers read FILENAME,
     * PLAYLIST_ID and STATUS from the results.
     */
    protected static interface Extras {
        static final String FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";		// playlist filename
        static final String FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";	// playlist id
        static final String STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    }


}
