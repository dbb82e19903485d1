/*
 * Runs playlist work on the IntentService worker thread. A load reads a stored playlist and checks
 * its age, an expand builds a larger playlist from string-array resources, and a save writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so readStatus, isLoading, isBusy and isExpanding can poll it from
 * any context. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * Expand and save read the static sharedPlaylist, which a successful load or expand or a
 * setSharedPlaylist call must set first.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Radio112745_PlaylistManager extends IntentService {
    // Intent actions and extras
    private static final String PACKAGE = "com.ixlevan.usaeasylistening";
    private static final String PARENT = "Radio112745";
    /**
     * Ends with a dot. The shared-preferences file name is this prefix without that dot, so
     * editing it changes where status is stored.
     * "com.ixlevan.usaeasylistening.Radio112745.PlaylistManager." becomes the file
     * "com.ixlevan.usaeasylistening.Radio112745.PlaylistManager".
     */
    private static final String ACTION_PREFIX = PACKAGE + "." + PARENT + ".PlaylistManager.";
    /**
     * Extras leave out PARENT, so a key reads
     * "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME"; senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Broadcast actions nest under ACTION_PREFIX, for example
     * "com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.ERROR".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand,
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is missing, onHandleIntent falls back to 86400000 ms, one day; zero or a
     * negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four ids name string arrays; a missing extra yields id 0, which
     * Resources.getStringArray rejects with NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus constant name, taken from the status field at the time of sending.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Shared preferences
    private static final String SHARED_PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key whose value is a PlaylistStatus name, parsed back with valueOf in readStatus.
     */
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio112745_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // No max age, so the stored playlist is never considered stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance and is shared with callers. A successful load,
     * a successful expand and setSharedPlaylist write it; expand and save read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; no code shown here clears it.
     */
    private volatile boolean cancelled;
    /**
     * Updated only through setStatus, which also persists the value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio112745_PlaylistManager() {
        super("Radio112745_PlaylistManager");
    }

    // Load the stored playlist. If it is no older than maxAgeMilliSecs (or no positive max age is given),
    // return it; otherwise mark it as stale and return null.
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load sets no status here and returns null, so the status
                // stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With a max age of 3600000 and an age of 1800000, the playlist is FRESH. An
                    // age of 5000000 makes it STALE, and so does a negative age, which means a
                    // timestamp in the future.
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFERENCES_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(
                    SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Lets other code build or match the action and broadcast names that hang off this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * errorOccurred starts true, so a null playlist, a null or empty filename and an IOException
     * all end in ERROR_SAVING plus an error broadcast. Only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING keeps onDestroy from cancelling it, so
            // the write is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                errorOccurred = false;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }

    }

    /**
     * The field is set before the preferences, so a broadcastError sent right after carries the
     * new name. commit writes synchronously, so a readStatus that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Reports whatever the status field holds, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * isLoading counts EXPANDING as loading, and isBusy counts SAVING or EXPANDING. All three read
     * persisted preferences, not the instance field.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every result is sent through this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write can finish. Otherwise a pending
        // or running loader gets the CANCELLED state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            Playlist expandedPlaylist;
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, which disables the age check; other senders
                // that omit the extra get the one-day limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of three signals counts as a cancellation: the service flag, a
                    // cancelled loader or a cancelled expander.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // sharedPlaylist is set before the broadcast goes out, so a
                                // receiver that calls getSharedPlaylist gets the new playlist.
                                sharedPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries STALE, NOT_FOUND or ERROR_LOADING. A cancelled
                            // loader leaves LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                } else {
                    // A null or empty filename skips loading entirely and is reported as a loading
                    // error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Taking a local copy keeps the same playlist for the whole expansion even if
                    // setSharedPlaylist runs meanwhile.
                    Playlist playlist = sharedPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        int filePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename forces false. A null filename passes this check and
                        // reaches savePlaylist, which then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                        expandedPlaylist = null;
                        if (!this.cancelled) {
                            if (playlist != null) {
                                Resources res = this.getResources();
                                if (res != null) {
                                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                    if (this.expander != null) {
                                        // The four arrays go to expand in this order: files,
                                        // titles, descriptions, track types.
                                        String[] filenames = res.getStringArray(filePathsResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descriptions = res.getStringArray(descriptionsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);
                                        Playlist.PlaylistExpander playlistExpander = this.expander;
                                        // The expander starts from only the id and name, so the
                                        // remaining metadata is copied over before building.
                                        playlistExpander.description = playlist.description;
                                        playlistExpander.author = playlist.author;
                                        playlistExpander.category = playlist.category;
                                        playlistExpander.imageUrl = playlist.imageUrl;
                                        expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError((String) null, playlist.id);
                        }

                        // If the expander reports a cancel, that result wins over any playlist it
                        // returned.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError((String) null, playlistId);
                        } else if (expandedPlaylist != null) {
                            // On success, the status is persisted and AudioService is told before
                            // the expanded playlist replaces sharedPlaylist and is broadcast.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                sharedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread, so it completes before the
                            // next queued intent is handled.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!this.cancelled) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError((String) null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null, (String) null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again itself; setting it here covers the moment
                        // before that call.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the queue, so a cancel can flag
        // the loader and expander while the worker is busy. stopSelf then leads to onDestroy,
        // which cancels any pending work again. The cancel intent is still queued through super,
        // and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
