/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in the volatile status field and in private shared preferences, which the
 * static readStatus, isBusy, isExpanding and isSaving helpers read from any context. LOAD fills
 * the static currentPlaylist cache, which EXPAND needs as input and replaces with its result, and
 * which SAVE writes to a file. CANCEL is handled in onStartCommand on the main thread by flagging
 * and cancelling the loader and expander, then stopping the service.
 */
package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The background service that does all of the loading, expanding, and saving of {@link
 * Playlist}s.
 */
public class Radio112752_PlaylistManager extends IntentService {

    //==============================================================================================
    // Static fields
    //==============================================================================================

    private static Playlist currentPlaylist = null;

    //==============================================================================================
    // Fields
    //==============================================================================================

    /**
     * The current status of this service.  The last load, expansion, or save result is updated
     * to stable storage so that it can be read by the runtime user activity, broadcast receiver,
     * or any other process.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader of the current load or save is kept in a field so onStartCommand and onDestroy,
     * on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander of the current EXPAND request, which onStartCommand or onDestroy can cancel
     * while it runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion to
     * report CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, and used for every broadcast
     * this service sends.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    public Radio112752_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Radio112752_PlaylistManager");
    }

    //==============================================================================================
    // Static methods
    //==============================================================================================

    /**
     * Creates an intent that will start a background service to load the playlist in the given
     * file, and then post and intent broadcast when that load is done.
     *
     * @return An intent that will trigger {@link Radio112752_PlaylistManager} to load a playlist for you.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component is set explicitly, so the intent starts this service, and onHandleIntent
        // matches the LOAD action.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.LOAD", null, context,
                Radio112752_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 accepts the stored file whatever its age
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    /**
     * Loads the playlist in the given file and returns it, or null if it wasn't loaded.
     * The playlist is neither expanded nor saved here.
     *
     * @param maxAgeMillisecs the maximum age of the file's timestamp; 0 or less accepts any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null for a stale, missing, failed or cancelled load; only the FRESH path assigns
        // a playlist.
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (null != loader) {

            PlaylistStatus retval = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that was cancelled without failing sets no status here, leaving LOADING
                // for onHandleIntent to turn into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects a timestamp in the future (negative age) or
                    // one that is too old; e.g. maxAge 86400000 and a timestamp 90000000 ms before
                    // now give age 90000000, so the status is STALE and null is returned. An age
                    // limit of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is caught ahead of the general IOException, so it is recorded as
                // NOT_FOUND rather than ERROR_LOADING.
                retval = PlaylistStatus.NOT_FOUND;
                setStatus(retval);
            }
            catch (IOException e) {
                e.printStackTrace();
                retval = PlaylistStatus.ERROR_LOADING;
                setStatus(retval);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Reads the value setStatus committed, so it works from any ContextWrapper in the app, not
        // only from this service; with no stored value the result is UNKNOWN, and a stored name
        // that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences pref = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != pref && pref.contains("STATUS")) {
            String strVal = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(strVal);
        }
        return retval;
    }

    /**
     * The prefix shared by the action and broadcast names this service uses.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.";
    }

    /**
     * @param currentPlaylist The Playlist object to store as the shared instance.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Lets callers fill the cache that EXPAND and SAVE read, without sending a LOAD.
        Radio112752_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename skips saving and reports
        // ERROR_SAVING through an ERROR broadcast that carries the filename.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps the playlist becomes this.loader; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                boolean success = false;
                try {
                    // If save throws, success stays false, which leads to ERROR_SAVING and an
                    // ERROR broadcast instead of PLAYLIST_SAVED.
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // broadcastError reads the field, while the shared preference serves the static readers in
        // other components.
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    // methods

    private void broadcastError(String filename, String playlistId) {
        // The broadcast carries the current status field, so callers set the status first; the
        // filename and playlist id are added only when they are not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
        if (null !=filename) {
            broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    //==============================================================================================
    // Static methods
    //==============================================================================================

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while EXPANDING is the last recorded status.
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * @return <b>true</b> if a load or an expansion is in progress.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts in both isBusy and isSaving, because an expansion can end with a save.
        return  (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    /**
     * @return <b>true</b> if a save or an expansion is in progress.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    //==============================================================================================
    // Inherited methods
    //==============================================================================================

    // inherited methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, once the service has a context, and used by all broadcasts.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // When the service is destroyed mid-work, a running or pending load is marked cancelled
        // unless the status is SAVING, so a save's loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is still running or pending is cancelled in the same way.
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents arrive here one at a time on the worker thread, in the order they were started;
        // the action selects LOAD, EXPAND or SAVE.
        if (intent != null) {

            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the extras are read, so isBusy reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets 86400000 ms as its maximum age;
                // createLoadIntent always sets 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename goes straight to ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set in-memory cache
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The STATUS extra carries the status loadPlaylist recorded, such as STALE
                        // or NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from four string-array resources on top of the
                // cached currentPlaylist; without a cached playlist it reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String newPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (null != playlist) {
                    newPlaylistId = playlist.id;
                    // The resource ids come from extras and default to 0 when they are absent.
                    int filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int typesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    // A null filename still passes the empty check below, and savePlaylist then
                    // reports ERROR_SAVING.
                    filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                    // An empty filename value suppresses file saving
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }

                    boolean cancelledBeforeExpanding = false;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        cancelledBeforeExpanding = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            // Errors report newPlaylistId, which is taken from the cached
                            // playlist's id, because the expander may not produce a result.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // copy currently-unmodified values from in-memory instance
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                // the actual work
                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // the cancellation has already been reported above
                    }
                    else if (null != expander && expander.isCancelled()) {
                        // An expansion cancelled while it was running reports CANCELLED_EXPANDING
                        // with the cached playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                    else if (null != newPlaylist) {
                        // AudioService is notified before the cache is replaced with newPlaylist
                        // and PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (null != newPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, in the same worker call, and
                        // moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // Reached when getResources or the expander produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                }
            }
            else if ("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.SAVE".equals(intent.getAction())) {
                // SAVE writes whatever currentPlaylist holds; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }

            else if (("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // CANCEL reaches work already running in onHandleIntent.
        if (null != intent) {
            String action = intent.getAction();
            if (("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // stopSelf stops the service, and onDestroy then cancels any loader or expander
                // that is still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
