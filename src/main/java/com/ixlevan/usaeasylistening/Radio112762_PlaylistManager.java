/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, so it can interrupt the work in
 * progress. Each step writes a PlaylistStatus both to a field and to private shared preferences,
 * so other components can poll it through readStatus and the is... helpers. A static field holds
 * the playlist shared across requests: LOAD and EXPAND replace it on success, EXPAND reads it as
 * input, and SAVE writes it out. Results go out as local broadcasts carrying file name, playlist
 * id or status extras.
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

// Manages loading, expanding, and saving of playlists.
// Broadcasts intents to inform other components of results.

public class Radio112762_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE need it set first, by a
     * successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;    // most-recently used playlist
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;        // status of most-recent operation
    /**
     * Both worker objects sit in fields so that onStartCommand and onDestroy, on the main thread,
     * can cancel whichever one the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;     // set if CANCEL action is received
    /**
     * Assigned in onCreate, so it is only usable once the service has been created.
     */
    private LocalBroadcastManager broadcaster;              // for broadcasting status events

    public Radio112762_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Radio112762_PlaylistManager.class.getSimpleName());
    }

    /**
     * Action and broadcast strings in this class start with this prefix, while the extra keys use
     * a shorter one without Radio112762.
     */
    public static String getActionPrefix()
    {
        // This is the PlaylistManager's action prefix (namespace)
        return "com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value even from another component.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Stored by enum name so readStatus can turn it back into a constant with valueOf.
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever saved; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Read the saved playlist manager status directly from preferences
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs == null) || !prefs.contains("STATUS"))
            return defaultValue;
        return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultValue.name()));
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper does one preferences read, so it reflects the last status committed by
     * setStatus, possibly from an earlier run.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus psOther = readStatus(ctx);
        return (psOther == PlaylistStatus.SAVING) || (psOther == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus psOther = readStatus(ctx);
        return (psOther == PlaylistStatus.LOADING) || (psOther == PlaylistStatus.EXPANDING);
    }


    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE request works on, without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // The most recent operation's success or failure status is broadcast to listening components.

    private void broadcastError(String fileName, String errPlaylistId)
    {
        // STATUS comes from the field, so every caller calls setStatus first to say which failure
        // this is.
        Intent intBroadcast = new Intent();
        intBroadcast.setAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.ERROR");
        intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
        if (errPlaylistId != null)
            intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", errPlaylistId);
        broadcaster.sendBroadcast(intBroadcast);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which only tests age when maxAge >
     * 0; a LOAD intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        // Build LOAD intent.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.LOAD", null, ctx,
                Radio112762_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay inside the app's process; all result intents go through this
        // instance.
        broadcaster = LocalBroadcastManager.getInstance(Radio112762_PlaylistManager.this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading or expanding current playlist, if active.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader field is reused by savePlaylist, so the loader is left alone while a save
            // is running.
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, if it is still running or pending.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on one worker thread, one intent at a time, so requests run in
        // the order they arrive.
        Playlist plist = null;
        String fileName;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed before the file name is checked, so pollers see activity at
                // once.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the extra is absent.
                long maxAge = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // File name must be given, or an error is broadcast

                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                plist = loadPlaylist(fileName, maxAge);
                // The expander check can also catch an expander left cancelled by an earlier
                // EXPAND handled by this same service instance.
                if ((this.cancelled) || ((loader != null) && (loader.isCancelled()))
                        || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    // Loading or expanding canceled or interrupted
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (plist != null)
                {
                    if (plist != null)
                    {
                        Intent intBroadcast = new Intent();
                        intBroadcast.setAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intBroadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced only on success; loadPlaylist has
                        // already set FRESH.
                        currentPlaylist = plist;
                        intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
                        intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", plist.id);
                        broadcaster.sendBroadcast(intBroadcast);
                    }
                    return;
                }

                // Loading playlist failed
                Intent intBroadcast = new Intent();
                intBroadcast.setAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intBroadcast.addCategory("android.intent.category.DEFAULT");
                // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
                intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intBroadcast);
                return;
            }
            else if ("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the shared playlist; with none set it fails straight away with
                // ERROR_EXPANDING.
                Playlist inPlaylist = currentPlaylist;
                if (inPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int fileResId = 0;
                int titleResId = 0;
                int descrResId = 0;
                int trackTypeResId = 0;
                String inPlaylistId = inPlaylist.id;
                Playlist outPlaylist;
                // Callers must pass all four string-array ids; getStringArray throws
                // Resources.NotFoundException for an id that names no array, such as the default
                // 0.
                fileResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
                titleResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
                descrResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypeResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                // For a null name, "".equals(null) is false, so the extra is still read;
                // savePlaylist then rejects the null name with ERROR_SAVING. Only an empty name
                // forces false.
                boolean saveExpandedPlaylist = (!"".equals(fileName))
                        ? intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                        : false;

                if (this.cancelled)
                {
                    // Loading or expanding canceled or interrupted
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylist.id);
                    return;
                }
                else if (inPlaylist != null)
                {
                    Resources rs = getResources();
                    if (rs != null)
                    {
                        // A fresh expander is stored in the field before use so a CANCEL arriving
                        // mid-expansion can reach it.
                        expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                        if (expander != null)
                        {
                            String[] filePaths = rs.getStringArray(fileResId);
                            String[] trackTitles = rs.getStringArray(titleResId);
                            String[] trackDescriptions = rs.getStringArray(descrResId);
                            String[] trackTypes = rs.getStringArray(trackTypeResId);
                            // Metadata is copied from the input playlist so the expanded one keeps
                            // author, description, category and image.
                            expander.author = inPlaylist.author;
                            expander.description = inPlaylist.description;
                            expander.category = inPlaylist.category;
                            expander.imageUrl = inPlaylist.imageUrl;
                            // expand takes the four parallel arrays, and build() produces the new
                            // Playlist.
                            outPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
                        }
                        else
                            outPlaylist = null;
                    }
                    else
                        outPlaylist = null;
                }
                else
                    outPlaylist = null;

                // Cancellation during expand() is only noticed after it returns, and any result is
                // then dropped.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    // Expansion canceled or interrupted
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylistId);
                    return;
                }
                if (outPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the input playlist, before the shared field is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(inPlaylist);
                    if (outPlaylist != null)
                    {
                        Intent intBroadcast = new Intent();
                        intBroadcast.setAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intBroadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = outPlaylist;
                        intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
                        broadcaster.sendBroadcast(intBroadcast);
                    }
                    // Saving runs after the EXPANDED broadcast; savePlaylist then overwrites the
                    // status with SAVING and then SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist)
                        savePlaylist(outPlaylist, fileName);
                }
                else
                {
                    // Playlist expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inPlaylistId);
                }
                return;
            }
            else if ("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again only if its inputs pass; otherwise it replaces it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if ("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation action is handled by onStartCommand(), which is called even when
                // a service is waiting in onHandleIntent().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect while the worker is still busy in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.CANCEL".equals(action))
            {
                // The loader is cancelled by setting its state directly, while the expander has a
                // cancel() method.
                cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its looper, so requests
                // still queued are not handled.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Loads a playlist if not too old.
        Playlist result = null;

        // A new loader for each load, kept in the field so onStartCommand can cancel it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long startLoadTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without changing the status, which stays LOADING.
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                    return null;

                // Example: maxAge 86400000 and a timestamp 30 hours before start gives delta
                // 108000000, which is more than maxAge, so STALE. A timestamp after the start
                // gives a negative delta, which is also STALE.
                long delta = startLoadTime - this.loader.timestamp;
                if (maxAge > 0)
                {
                    // Maximum playlist age (since last modification) specified
                    if ((delta < 0) || (delta > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // FRESH is set whenever the load succeeds, including when no age limit was given.
                result = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist plist, String fileName)
    {
        // A missing playlist or file name sets ERROR_SAVING and broadcasts an error without
        // touching the loader.
        if ((plist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which is why onDestroy leaves the loader alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(plist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, fileName);
            // SAVED is committed before the success broadcast, so receivers that read the status
            // see the final value.
            setStatus(PlaylistStatus.SAVED);
            Intent intBroadcast = new Intent();
            intBroadcast.setAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intBroadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intBroadcast);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // Reported the same way as bad input: ERROR_SAVING plus an error broadcast with the
            // file name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }
}
