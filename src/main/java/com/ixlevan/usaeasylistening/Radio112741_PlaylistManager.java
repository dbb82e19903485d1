/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist from four string-array resources, or saves it, with each request arriving as an Intent
 * action and handled one at a time on the worker thread. Progress is kept in the status field and
 * written to SharedPreferences by setStatus, so getStatus and the static isX helpers can read it
 * from any Context without a service instance. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is also kept in the
 * static currentPlaylist, which the expand and save actions read. A cancel is handled in
 * onStartCommand on the main thread, which marks the running loader or expander while
 * onHandleIntent is busy.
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

public class Radio112741_PlaylistManager extends IntentService {
    /**
     * Holds the last playlist loaded or expanded here, or set through setCurrentPlaylist; it is
     * static, so it lasts between intents. Expand and save both read it, so a load must have
     * succeeded first.
     */
    private static Playlist currentPlaylist;

    // Actions
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Every broadcast sent here also gets CATEGORY_DEFAULT and goes through the
     * LocalBroadcastManager, so only receivers inside this app's process get it.
     */
    private static final String BROADCAST_ERROR_NOTIFICATION = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED_NOTIFICATION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED_NOTIFICATION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_NOTIFICATION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_NOTIFICATION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
    /**
     * This is 86,400,000 ms, the maximum age ACTION_LOAD uses when the intent has no max-age
     * extra.
     */
    static final int MSECS_IN_DAY = 1000 * 60 * 60 * 24;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent,
     * so every broadcast can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Expands a playlist.
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set by ACTION_CANCEL in onStartCommand and read after a load and before an expand; volatile
     * because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean cancelled;

    // Loads or saves a playlist.
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the status last passed to setStatus. broadcastError and the not-loaded
     * broadcast read this field, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio112741_PlaylistManager() {
        super("Radio112741_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which makes loadPlaylist skip the staleness
     * check and accept a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio112741_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
     * cancelled loader leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecsToCurrentTimeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The reference time is taken before load, so the computed age does not include
                // how long reading took.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled()
                        || loader.hasFailed())) {

                    // Is playlist too old?
                    final long ageMillis = currentTimeMillis
                            - loader.timestamp;
                    // Staleness applies only when the maximum age is positive, and a timestamp in
                    // the future (negative age) also counts as stale. Example: with a maximum age
                    // of 86,400,000 and a file saved 90,000,000 ms ago, the result is STALE and
                    // null; with a maximum age of 0 the else branch is always taken.
                    if ((maxAgeMillisecsToCurrentTimeMillis > 0)
                        && ((ageMillis < 0)
                                || (ageMillis > maxAgeMillisecsToCurrentTimeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Convert loader contents to playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other read failures; in
                // both cases the playlist stays null.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, and returns UNKNOWN when nothing was ever written.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref = context.getSharedPreferences(
                "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager", 0);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when playlist is non-null and filename is non-empty. Otherwise, or on an
     * IOException, it ends in ERROR_SAVING and an error broadcast that carries the filename. On
     * success it sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        if ((playlist != null)
            && ((filename != null))
            && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand and onDestroy see the loader that is doing
            // the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_NOTIFICATION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Status is set first because broadcastError copies the status field into the intent.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences file; commit writes synchronously, so a getStatus
     * call made right afterwards sees the new value. The preferences file name must match the one
     * in getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = getSharedPreferences(
                "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager", 0);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_NOTIFICATION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, so they work from any ContextWrapper without binding
     * to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                    || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                    || (status == PlaylistStatus.EXPANDING));
    }

    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * An unfinished loader is cancelled unless the status is SAVING, so a save is left to run; a
     * pending or running expander is cancelled whatever the status.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending()
                || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch sets an
     * in-progress status first so that isLoadingOrExpanding and isSavingOrExpanding report the
     * work.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day; createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MSECS_IN_DAY);
               if ((filename == null)
                    || ("".equals(filename))) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null);
               } else {
                   final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                   // The load counts as cancelled if the service flag, the loader or the expander
                   // was cancelled. A cancelled load reports CANCELLED_LOADING through the error
                   // broadcast even if a playlist came back.
                   if ((!cancelled)
                           && (((loader == null)
                           || (!loader.isCancelled())))
                            && ((((builder == null)
                           || (!builder.isCancelled()))))) {
                       if (playlist != null) {
                           if (playlist != null) {
                               final Intent broadcastIntent = new Intent();
                               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_NOTIFICATION);
                               broadcastIntent.addCategory(
                                       Intent.CATEGORY_DEFAULT);

                               // Stored before the broadcast is sent, so receivers that call
                               // getCurrentPlaylist get the new playlist.
                               Radio112741_PlaylistManager.setCurrentPlaylist(playlist);
                               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                               broadcastManager.sendBroadcast(broadcastIntent);
                           }
                       } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_NOTIFICATION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                           broadcastManager.sendBroadcast(broadcastIntent);
                       }
                   } else {
                       // Cancelled
                       setStatus(PlaylistStatus.CANCELLED_LOADING);
                       broadcastError(filename, null);
                   }
               }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from currentPlaylist; with no playlist loaded, the branch ends
                // in ERROR_EXPANDING with neither filename nor id.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag to be set and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean save = (!"".equals(expandedFilename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read. Status is set before broadcastError so the broadcast carries
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Initialize playlist builder
                                builder = new Playlist.PlaylistExpander(original.id, original.name);
                                if (builder != null) {
                                    // Fetch resources
                                    final String[] files = resources
                                            .getStringArray(filesResId);
                                    final String[] titles = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);

                                    // Metadata that the four arrays do not carry is copied from
                                    // the original playlist.
                                    builder.author = original.author;
                                    builder.category = original.category;
                                    builder.description = original.description;
                                    builder.imageUrl = original.imageUrl;
                                    // Build playlist
                                    playlist = builder.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over a built result: the expanded playlist is
                    // dropped and CANCELLED_EXPANDING is reported with the original id.
                    if ((builder != null)
                            && (builder.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED_NOTIFICATION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later
                            // ACTION_SAVE writes the expanded one.
                            Radio112741_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            // Saving runs after the expanded broadcast and moves the status to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, expandedFilename);
                        }

                    } else {
                        // Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its arguments are valid; with no current
                // playlist or no filename it goes straight to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so a cancel can reach the loader or expander while another intent is still
     * being handled. stopSelf then leads to onDestroy, and the cancel intent still gets passed on
     * to the empty ACTION_CANCEL branch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
