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
 * An {@link IntentService} subclass for loading, expanding and saving a playlist.
 * <p/>
 * <p>Broadcasts a message when loading, expanding or saving is done.<br/>
 * <p/>
 */
public class Radio112736_PlaylistManager extends IntentService {

    /**
     * action added to load intents, indicating that loading should
     * be done <em>only if needed</em>, based on the age of an existing saved playlist.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    /**
     * expand the shared playlist using the files, titles, descriptions and track types
     * given as resource ids. <br/>
     */
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    /**
     * save a playlist currently loaded within the manager
     */
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    /**
     * cancel loading or expanding a playlist currently being worked on within the manager
     */
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /** broadcast actions sent by this service */
    static final String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            getPrefix() + "broadcast.ERROR";

    /** extras of intents sent to and by this service */
    static final String EXTRA_PLAYLIST_FILENAME =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_MAX_AGE =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** default maximum age of a saved playlist (one day, in milliseconds) */
    private static final long MAX_TIME_TO_KEEP = 86400000L;

    /**
     * The last status set by this instance. setStatus also stores it in shared preferences so
     * other components can read it with getStatus. It is volatile because onStartCommand and
     * onDestroy run on the main thread, while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance. The loaded and expanded broadcasts
     * carry only the id and file name, so receivers get the playlist itself through
     * getSharedPlaylist. Expanding works only after a load or setSharedPlaylist has stored a
     * playlist here.
     */
    static private Playlist sharedPlaylist; // to share between broadcasts


    /**
     * "SharedPreferences" namespace for the saved status
     */
    private static final String sharedPreferencesName =
            "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager";

    /**
     * "SharedPreferences" key for the status of a playlist
     */
    private static final String PLAYLIST_STATUS = "STATUS";


    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
     * a cancel can reach whichever object is working.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** broadcast manager for sending broadcasts to live receivers */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and never reset in this instance, so any later intent handled by the
     * same instance sees it too.
     */
    private volatile boolean cancelled; // whether intent to cancel stopped this service


    /**
     * Name of the worker thread. Intents are handled one at a time, in the order received.
     */
    public Radio112736_PlaylistManager() {
        super("Radio112736_PlaylistManager");

    }


    /**
     * Creates an intent for loading a PlaylistManager.
     *
     * @see IntentService
     * @see #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String fileName
    ) {
        // A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
        // accepted. The one-day default applies only when the extra is missing.
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio112736_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, (long)0);

        return intent;
    }

    /**
     * @return prefix of the actions handled and broadcast by this service
     */
    public static String getPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.";
    }


    /**
     * Handle the received intent. Based on the intent content,
     * this service loads, expands or saves a playlist.
     *
     * @param intent the Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // load playlist XML

            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE,
                    MAX_TIME_TO_KEEP);

            // A missing or empty name reports ERROR_LOADING without trying to load.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // Cancellation is checked only after the load returns. A cancelled load broadcasts
            // ERROR with CANCELLED_LOADING even if a playlist was read, and the shared playlist is
            // left unchanged.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return; // since cancelled
            }

            // A null result covers stale, not found, failed and cancelled loads. EXTRA_STATUS
            // carries the status set in loadPlaylist, such as STALE or NOT_FOUND, so receivers can
            // tell these apart.
            if (playlist != null) {
                Intent localBroadcastIntent = new Intent();
                localBroadcastIntent
                        .setAction(ACTION_PLAYLIST_LOADED);

                localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // make sure handlers will have this playlist!
                sharedPlaylist = playlist;
                localBroadcastIntent
                        .putExtra(EXTRA_PLAYLIST_FILENAME, fileName);

                localBroadcastIntent
                        .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localBroadcastIntent);
            }
            else {
                // signal that load failed
                final Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                broadcastManager.sendBroadcast(localIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever a load or setSharedPlaylist last stored. With nothing
            // stored it fails at once.
            Playlist intermediate = sharedPlaylist;

            if (intermediate == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = intermediate.id;

            // Missing ids default to 0. getStringArray throws Resources.NotFoundException for an
            // id of 0, so all four extras must be given.
            final int filesId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

            // A null file name passes this test. savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean shouldSavePlaylist = !"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

             Playlist expanded;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, intermediate.id);
                return;
            }
            else if (intermediate != null) {

                // first, find the resources for the files, titles, etc.

                final Resources resources = getResources();
                if (resources != null) {
                    // The header fields are copied from the loaded playlist; only the tracks come
                    // from the resource arrays.
                    expander = new Playlist.PlaylistExpander(intermediate.id,
                            intermediate.name);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        expander.author = intermediate.author;
                        expander.category = intermediate.category;
                        expander.description = intermediate.description;
                        expander.imageUrl = intermediate.imageUrl;

                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
            }
            else {
                expanded = null;
            }

            // A cancel that arrives while expand() runs discards its result, even if one was
            // produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // tell the audio service about the playlist

                AudioService.onPlaylistExpanded(intermediate);

                if (expanded != null) {
                    Intent localBroadcastIntent = new Intent();
                    localBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                    localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // make sure handlers will have this playlist!
                    sharedPlaylist = expanded;
                    localBroadcastIntent
                            .putExtra(EXTRA_PLAYLIST_ID, expanded.id);


                    // Broadcasts the Intent to receivers in this application.
                    broadcastManager.sendBroadcast(localBroadcastIntent);
                }
                // Saving happens after the EXPANDED broadcast, so receivers can get the expanded
                // playlist before SAVED or ERROR arrives.
                if (shouldSavePlaylist) {
                    savePlaylist(expanded, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

            // Saves whatever playlist is shared now, loaded or expanded. With none, savePlaylist
            // broadcasts ERROR_SAVING.
            savePlaylist(Radio112736_PlaylistManager.getSharedPlaylist(),
                    fileName);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * if loading or expanding is happening within this service, and intent to cancel is received,
     * then set cancelled = true and stop the service.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return normal value for behavior of super class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is still busy with an earlier intent. The cancel intent itself is still queued,
        // and onHandleIntent does nothing with it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The running onHandleIntent is not interrupted. It returns on its own after seeing
            // the flags set above.
            this.stopSelf();
        }

        // super queues the intent for onHandleIntent and returns the usual IntentService start
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Radio112736_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * load a playlist <em>only if needed</em>: do this simply by reading in any saved copy
     * of a playlist and returning that Playlist object
     *
     * @param fileName     name of file to load
     * @param maxTimeToKeep if max time &gt; 0, it is the maximum duration to keep (in milliseconds)
     *
     * @return playlist, or null on error
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxTimeToKeep) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long beforeLoading = System.currentTimeMillis();

                loader.load(this, fileName);

                // return null (failure) if cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Age of the saved copy when loading began. For example, saved at 1,000 with
                // loading begun at 86,401,000 gives 86,400,000 ms, exactly one day, which is still
                // accepted under the default. A negative age, meaning a saved time in the future,
                // counts as stale unless the check is off.
                long timeToLoad = beforeLoading - loader.timestamp;
                // Only a fresh copy becomes a Playlist and is announced to AudioService. A stale
                // copy leaves the result null.
                if (maxTimeToKeep <= 0 ||
                        (timeToLoad >= 0 && timeToLoad <= maxTimeToKeep)) {

                    result = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * save a playlist
     *
     * @param playlist Playlist object
     * @param fileName name of file to save
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty name falls through to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces loader, so a later cancel or onDestroy acts on the save loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent localBroadcastIntent = new Intent();

                localBroadcastIntent
                        .setAction(ACTION_PLAYLIST_SAVED);

                localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);

                // Broadcasts the Intent to others in this application.
                broadcastManager.sendBroadcast(localBroadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad input or an IOException; the success path has already returned.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * set status and save status using SharedPreferences,
     * allowing retrieval of status at later times (e.g., after a call to onPause())
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // put status in "SharedPreferences" map,
        // so we can retrieve status after re-creating activities, etc.
        SharedPreferences sharedPreferences =
                getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                // commit() writes to storage before returning, on the worker thread, so the status
                // is stored before the next step starts.
                editor.commit();
            }
        }
    }

    /**
     * return saved SharedPreferences status, or PlaylistStatus.UNKNOWN if none exists
     * @param contextWrapper used to get context for SharedPreferences
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PLAYLIST_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * return true if expanding
     * @param contextWrapper used to get context for SharedPreferences
     * @return
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the stored value, so it reflects the last step reached even after the service
        // has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * return true if loading or expanding
     * @param contextWrapper used to get context for SharedPreferences
     * @return
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving, because an expand can
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * return true if saving or expanding
     * @param contextWrapper used to get context for SharedPreferences
     * @return
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**  create broadcast manager */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * if {@link #loader} is loading or downloading, set it to cancel
     */
    /** if downloading, cancel loading; if expanding, cancel expansion */
    @Override
    public void onDestroy() {

        // While the status is SAVING, a running save is not cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Broadcast error
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localErrorIntent = new Intent();
        localErrorIntent.setAction(ACTION_ERROR);
        localErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here gives the reason, such as ERROR_LOADING or CANCELLED_EXPANDING.
        localErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localErrorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            localErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localErrorIntent);
    }
}
