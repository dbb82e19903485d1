/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, reporting
 * each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a field and in
 * private shared preferences, so the static getStatus and is... helpers can query it from other
 * components. A load stores its result in the static loadedPlaylist. An expand reads that
 * playlist, builds a fuller tree from four string-array resources, replaces the stored one and can
 * then save it. A save writes whatever loadedPlaylist holds, so expand and save need an earlier
 * load or setLoadedPlaylist. Cancel intents are acted upon in onStartCommand on the main thread,
 * setting flags the worker checks.
 */
package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112755_PlaylistManager extends IntentService
{
    /**
     * Each action string selects one branch of onHandleIntent, except CANCEL, which is acted upon
     * in onStartCommand instead.
     */
    public static final String ACTION_CANCEL = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.SAVE";
    
    /**
     * An operation failed; the broadcast carries the current status.
     */
    public static final String BROADCAST_ERROR = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.ERROR";
    
    /**
     * A playlist was saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * A playlist was loaded, but not expanded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent after a load that was not cancelled but produced no playlist (missing, stale or
     * unreadable file); it carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Full, expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Each resource-id extra names a string array read by an expand request; an absent extra comes
     * in as 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Age limit for a load; newLoadIntent passes 0 (no limit), while an intent without this extra
     * gets one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The save is attempted only when this flag is true and the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding the status under STATUS_PREF_KEY as the enum's name(), so getStatus
     * can read it with any ContextWrapper, without a service instance.
     */
    public static final String PREFS_NAME = "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager";
    public static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Static, so it outlives single intents and service instances: loads and expands replace it,
     * and expand and save read from it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The current worker objects are volatile so that onStartCommand and onDestroy, on the main
     * thread, see the instance the worker thread created and can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set to {@code true} when a cancel request arrives.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Set in onCreate; every broadcast in this class is sent through it.
     */
    private LocalBroadcastManager broadcaster = null;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //-------------------------------------------------------------------------
    
    public Radio112755_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio112755_PlaylistManager");
    }

    //-------------------------------------------------------------------------
    
    /**
     * Convenience method (called from the UI) for starting a load intent.
     * 
     * @param context
     *            The current context.
     * @param filename
     *            The filename for the playlist.
     * @return An Intent to load the playlist.
     */
    static Intent newLoadIntent(final Context context,
            final String filename) {
        // The component constructor makes this an explicit intent for this service; the null is
        // the data URI.
        final Intent intent = new Intent(
                Radio112755_PlaylistManager.ACTION_LOAD, null,
                context, Radio112755_PlaylistManager.class);
        intent.putExtra(Radio112755_PlaylistManager.EXTRA_FILENAME,
                filename);
        // 0 turns off the staleness check in loadPlaylist, whereas leaving the extra out would
        // give a one-day limit in onHandleIntent.
        intent.putExtra(Radio112755_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    //-------------------------------------------------------------------------
    
    /**
     * Load the playlist. If the playlist file is older than the time specified
     * in {@code maxAgeMillisecs}, the playlist is considered stale and is not
     * loaded.
     * 
     * @param maxAgeMillisecs
     *            Maximum age of the file; 0 or less means no limit.
     * 
     * @return The root of the loaded playlist tree, or {@code null} if not
     *         loaded.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {

        // Stays null on every path that does not reach getPlaylist.
        Playlist playlist = null;
        // A new loader for each call, kept in the field so a cancel from onStartCommand or
        // onDestroy can reach it during load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // read; e.g. now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms.
                final long nowMillisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failure sets ERROR_LOADING; a cancel returns without changing the status, so
                // the caller reports it.
                if (this.loader.isCancelled() ||
                        this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                if (maxAgeMillisecs > 0) {
                    final long ageMillisecs = nowMillisecs
                            - this.loader.timestamp;
                    // A negative age, i.e. a timestamp later than now, also counts as stale; e.g.
                    // a limit of 86,400,000 with an age of 90,000,000 gives STALE and null.
                    if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Only this path sets FRESH and notifies AudioService of the new playlist.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    //-------------------------------------------------------------------------
    
    /**
     * Returns the PlaylistManager action prefix.
     * @return "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager."
     */
    public static String getActionPrefix()
    {
        // The literal is the prefix shared by the ACTION_ and BROADCAST_ constants.
        return "com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.";
    }
	
    //-------------------------------------------------------------------------
    
    /**
     * Sets the currently loaded playlist.
     * @param playlist
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        // Replaced after each successful load and expand; nothing in this class sets it back to
        // null.
        loadedPlaylist = playlist;
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * Returns the currently loaded playlist.
     * If there isn't one, it will return null.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * Returns the status stored in the preferences for STATUS_PREF_KEY.
     * @param contextWrapper The context whose preferences are read.
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no preferences or no stored key exist.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(STATUS_PREF_KEY))
        {
            // setStatus always stores status.name(), so valueOf maps it back; a string that names
            // no constant would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * Save a playlist.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing; while the status is SAVING,
            // onDestroy leaves this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // the playlist should now be saved
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                // Returning here keeps the success path from reaching the ERROR_SAVING code below.
                this.broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * Sets the current state of the service and also saves it to persistent
     * storage.
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first, then the value is persisted; commit writes synchronously, so a
        // receiver calling getStatus after the following broadcast sees the new status.
        this.status = status;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * Sends a broadcast with an error status.  The current status must be set
     * before invoking this method.
     * @param filename Pass in null if this func doesn't apply.
     * @param playlistId Pass in null if this func doesn't apply.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the status field, which is why setStatus must run before this
        // method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }
    
    //-------------------------------------------------------------------------
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the persisted status, so it still reflects the last status written after the
        // service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    //-------------------------------------------------------------------------
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // E.g. after a load ends with FRESH this returns false; while the worker is between
        // setStatus(LOADING) and the result, it returns true.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    //-------------------------------------------------------------------------
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // True during a save or an expansion; an expand with saving moves from EXPANDING through
        // EXPANDED to SAVING.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any onHandleIntent runs, because every broadcast is sent through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public void onDestroy()
    {
        /*
         * Don't set the status to cancelled here.
         * The service may be destroyed for some reason other than a cancel.
         */
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() ||
                this.loader.isRunning())) {
            // Only a pending or running loader is marked cancelled, by setting its state directly;
            // while saving, the loader is left running.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() ||
                this.expander.isRunning())) {
            // A pending or running expansion is stopped so the worker sees isCancelled afterwards.
            this.expander.cancel();
        }
        super.onDestroy();
    }

    //-------------------------------------------------------------------------
    
    /**
     * Called in the background thread. Handles load, expand and save
     * requests and reports the results with local broadcasts.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Starts empty so the cancel and error paths always have a value to pass on.
        String filename = "";
        long maxAgeMillisecs = 0;
        if (intent != null) {
            //---------------------------------- load
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so the status-query helpers
                // report a load from the moment this request starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist; the expander check
                // uses any expander left from an earlier expand in this instance.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast the loaded playlist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so a receiver can
                        // fetch it through getLoadedPlaylist.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Covers missing, stale and unreadable files; EXTRA_STATUS lets the receiver
                    // tell NOT_FOUND, STALE and ERROR_LOADING apart.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // When the loader failed, this reports the status that was set at that
                    // point, which is ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }

            //-------------------------------- expand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier load; without one, the
                // request fails with ERROR_EXPANDING and no playlist id.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = playlist.id;
                // Each id defaults to 0 when its extra is absent; the four arrays are read
                // together and passed to expand in this order.
                final int playlistFilenamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedTree = null;
                
                // Intermediate status
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id and name, and the
                        // metadata copied below carries over to the expanded tree.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] filenames = resources.getStringArray(playlistFilenamesResourceId);
                            final String[] titles = resources.getStringArray(playlistTitlesResourceId);
                            final String[] descriptions = resources.getStringArray(playlistDescriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(playlistTrackTypesResourceId);
                            this.expander.description = playlist.description;
                            this.expander.category = playlist.category;
                            this.expander.author = playlist.author;
                            this.expander.imageUrl = playlist.imageUrl;
                            expandedTree = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Final status
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedTree != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedTree != null) {
                        // Broadcast the expanded playlist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded tree replaces the stored playlist, so a later save or
                        // expand works on it.
                        setLoadedPlaylist(expandedTree);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedTree.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, and its SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedTree, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                
            //------------------------------------- save
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the arguments are checked; savePlaylist sets it again when
                // they are valid.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as the intent arrives, before it is queued, so the flags reach a
        // worker that is busy with an earlier intent; cancelled is never reset to false, so it
        // holds for the rest of this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancel and stop any running load or expansion.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        // The cancel intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
