/*
 * Loads, expands and saves playlists on the IntentService worker thread, and publishes the current
 * playlist through a static field. Each step is recorded as a PlaylistStatus: it is kept in a
 * volatile field and also written to SharedPreferences, so the static status helpers can read it
 * without a service instance. A LOAD sets the current playlist from a file. An EXPAND rebuilds
 * that playlist from four string-array resources and can then save it, while a SAVE writes the
 * current playlist to a file. Each outcome goes to AudioService and as a local broadcast, and a
 * CANCEL is acted on in onStartCommand on the main thread.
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
 * Background service which manages loading, expanding and saving of {@link
 * Playlist} objects.
 */
public class Radio112744_PlaylistManager extends IntentService {

    /**
     * Shared with other components through the static getter and setter; a successful LOAD or
     * EXPAND replaces it, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL on the main thread; the worker checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Used both as the SharedPreferences file name and as the prefix for every action and
     * broadcast string.
     */
    private static final String PACKAGE_NAME = "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager";

    public Radio112744_PlaylistManager() {
        super("Radio112744_PlaylistManager");
    }

    /**
     * Appends a dot, so actions read as PACKAGE_NAME + ".action.LOAD" and broadcasts as
     * PACKAGE_NAME + ".broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * the enum, matching the name() that setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    /**
     * A max age of 0 makes loadPlaylist accept data of any age, so a load started here never
     * reports STALE; the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(android.content.Context ctx, final String filename) {
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, ctx, Radio112744_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when nothing usable is read. If the
     * loader is cancelled right after open, the status stays LOADING. Example:
     * maxAgeMillis 86400000 and data loaded 90000000 ms ago gives STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load; a timestamp later than now gives a negative age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // && binds tighter than ||, so any age passes when maxAgeMillis <= 0;
                    // otherwise the age must lie in 0..maxAgeMillis. With maxAgeMillis 1000, an
                    // age of 1000 passes and 1001 is STALE.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        Playlist copyPlaylist = loadedPlaylist;
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(copyPlaylist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
     * an error broadcast, as an IOException does; success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        boolean successful = false;
        if (savePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets CANCEL and onDestroy reach it;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    successful = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The extras carry the current status name, so receivers can tell which step failed; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component right after this
     * returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper; any status other than those named gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio112744_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // This runs on the main thread while onHandleIntent may still be busy, so a CANCEL takes
        // effect at once instead of waiting in the queue. The intent is still passed to super,
        // which queues it, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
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
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is pending or running is marked cancelled, and never during SAVING,
        // so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intent handler. Loads, expands or saves a playlist and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // No file is opened for a null or empty name; ERROR_LOADING is broadcast right
                // away.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load that already set FRESH still ends
                    // as CANCELLED_LOADING if a cancel arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
                        savedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent savedIntent = new Intent();
                            savedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            savedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                            savedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(savedIntent);
                        }
                    }
                }
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on the playlist that a prior LOAD or setCurrentPlaylist left in
                // place; without one it ends in ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandPlaylist = currentPlaylist;
                int titlesResId = 0, descriptionsResId = 0, filesResId = 0, trackTypesResId = 0;
                boolean saveAfterExpand = false;
                String savePlaylistAfterExpand = null;
                if (expandPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = expandPlaylist.id;
                    Playlist expandedPlaylist = null;
                    if (expandPlaylist != null) {
                        // Each of the four array resource ids defaults to 0 when its extra is
                        // missing.
                        filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
                        titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
                        descriptionsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        trackTypesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        savePlaylistAfterExpand = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                        // The save flag is read unless the filename is the empty string; with a
                        // null filename the flag is still read, and savePlaylist then reports
                        // ERROR_SAVING.
                        if (!"".equals(savePlaylistAfterExpand)) {
                            saveAfterExpand = intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }
                    }
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the source id and name, copies the
                            // description, author, category and image URL, and builds a playlist
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = expandPlaylist.description;
                                expander.author = expandPlaylist.author;
                                expander.category = expandPlaylist.category;
                                expander.imageUrl = expandPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over a playlist that was built anyway.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Playlist copyPlaylist = expandedPlaylist;
                        // AudioService is told first, then the static playlist is replaced and
                        // PLAYLIST_EXPANDED is sent, so a follow-up save runs on the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(copyPlaylist);
                        if (expandedPlaylist != null) {
                            Intent savedIntent = new Intent();
                            savedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            savedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(savedIntent);
                        }
                        // The optional save then moves the persisted status from EXPANDED to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, savePlaylistAfterExpand);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // Saves whatever the static playlist holds; savePlaylist sets SAVING again before
                // writing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
