/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a full playlist from four string-array
 * resources with Playlist.PlaylistExpander and can save it afterwards, and SAVE writes the current
 * playlist. Each step records a status both in a field and in private SharedPreferences, so static
 * helpers can query it from any context. CANCEL is acted on in onStartCommand, on the main thread,
 * so it can flag the loader or expander that the worker is still running.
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

public class Radio112751_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances; it is replaced when a load or expand succeeds or
   * through setCurrentPlaylist, and it is the input for both EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing here resets it, so once set it stays set for this service instance.
   */
  private volatile boolean cancelled = false;
  
  /**
   * In-memory copy of the last value passed to setStatus; onDestroy, broadcastError and the
   * NOT_LOADED broadcast read this field rather than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * to cancel.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can use
   * it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio112751_PlaylistManager() {
    super("Radio112751_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent intent = 
        new Intent(
            Radio112751_PlaylistManager.ACTION_LOAD, 
            null, packageContext, Radio112751_PlaylistManager.class);
    intent.putExtra(Radio112751_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
    // maxAgeMillis > 0; a LOAD intent without this extra gets the one-day default in
    // onHandleIntent instead.
    intent.putExtra(
        Radio112751_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale or missing, or on
   * an IO error. On cancel the status is left as the caller's LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before loading, so the age is measured from when the request started.
        long dateTime = System.currentTimeMillis();
        loader.load(this, filename);
        // Failure is recorded here before the combined check below, so a failed load reports
        // ERROR_LOADING while a cancelled one keeps its earlier status.
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before dateTime, the
        // age exceeds the limit and the result is STALE; a timestamp later than dateTime gives a
        // negative age and is also STALE.
        long playlistAgeMillis = dateTime - loader.timestamp;
        if (maxAgeMillis > 0) {
          if ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only after the status is FRESH, and only for a playlist that passed
        // every check.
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
  
  /**
   * Reads the stored status instead of the field so callers need no service instance; it returns
   * UNKNOWN when no status has ever been stored. The preference file name must match the one in
   * setStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
        context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
            prefs.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * Shared prefix of every ACTION_ constant below.
   */
  public static String getActionPrefix() {
    return ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio112751_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast; an IOException during save ends the same way because saved stays false.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && 
        filename != null && !"".equals(filename)) {
      // With the status at SAVING, onDestroy leaves this loader's state alone.
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist to write, so cancel paths now see
      // the saving loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          saved = true;
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(Radio112751_PlaylistManager.ACTION_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit() writes synchronously, so a readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = 
        getSharedPreferences("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status goes into every error broadcast so receivers can tell which step failed;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(Radio112751_PlaylistManager.ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist() {
    return Radio112751_PlaylistManager.currentPlaylist;
  }
  
  /**
   * Status checks from preferences, usable from any context while the service works on another
   * thread.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context){    
    // are we currently loading or expanding a playlist
    PlaylistStatus playlistStatus = readStatus(context);
    return ((playlistStatus == PlaylistStatus.LOADING) ||
        (playlistStatus == PlaylistStatus.EXPANDING));                
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return ((playlistStatus == PlaylistStatus.SAVING) ||
        (playlistStatus == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Skips the loader while saving; otherwise a pending or running loader is marked CANCELLED
    // before the service goes away.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent returns without touching the status.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = 
          intent.getStringExtra(Radio112751_PlaylistManager.EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(
          Radio112751_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 86400000);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after the load returns: the service flag, the loader state, or an expander left
        // from an earlier EXPAND on this instance all turn the result into CANCELLED_LOADING, even
        // if a playlist was read.
        if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null) && expander.isCancelled()){
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Radio112751_PlaylistManager.ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so a receiver calling
            // getCurrentPlaylist sees the new one.
            Radio112751_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_FILENAME, filename);
            broadcast.putExtra(
                Radio112751_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);            
          }
        } else {
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction(
              Radio112751_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_STATUS, status.name());
          broadcast.putExtra(Radio112751_PlaylistManager.EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // EXPAND works on the shared playlist, so a LOAD or setCurrentPlaylist must come first;
      // without one the result is ERROR_EXPANDING with no id.
      Playlist unexpandedPlaylist = Radio112751_PlaylistManager.currentPlaylist;
      
      if (unexpandedPlaylist != null) {
        String playlistId = unexpandedPlaylist.id;
        Playlist playlist = null;
        // Each resource id defaults to 0 when its extra is absent.
        int filesResId = 
            intent.getIntExtra(Radio112751_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        int titlesResId = 
            intent.getIntExtra(Radio112751_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = 
            intent.getIntExtra(Radio112751_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = 
            intent.getIntExtra(Radio112751_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(
            Radio112751_PlaylistManager.EXTRA_FILENAME);
        // Saving needs the flag and a filename that is not the empty string; a null filename
        // passes this test and then ends in ERROR_SAVING inside savePlaylist.
        boolean savePlaylist = !"".equals(filename) &&
            intent.getBooleanExtra(
                Radio112751_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        // Checks a cancel that arrived before expansion began.
        if (cancelled) {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;
        } else if (unexpandedPlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            // The new expander carries over the metadata of the unexpanded playlist; only the
            // track lists come from resources.
            expander = new Playlist.PlaylistExpander(
                unexpandedPlaylist.id, unexpandedPlaylist.name);
            if (expander != null) {
              expander.description = unexpandedPlaylist.description;
              expander.author = unexpandedPlaylist.author;
              expander.imageUrl = unexpandedPlaylist.imageUrl;
              expander.category = unexpandedPlaylist.category;
              String[] fileStrings = null;
              String[] titleStrings = null;
              String[] descriptionStrings = null;
              String[] trackTypeStrings = null;
              fileStrings = resources.getStringArray(filesResId);
              titleStrings = resources.getStringArray(titlesResId);
              descriptionStrings = resources.getStringArray(descriptionsResId);
              trackTypeStrings = resources.getStringArray(trackTypesResId);
              // get static playlist from local app resources
              playlist = expander.expand(
                  fileStrings, titleStrings, descriptionStrings, 
                  trackTypeStrings).build();
            }
          }
        }
        // A cancel flagged during expansion wins over any result, so no EXPANDED broadcast or save
        // happens.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is passed the unexpanded playlist, not the built one.
          AudioService.onPlaylistExpanded(unexpandedPlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(
                Radio112751_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one before the broadcast, so a later SAVE
            // writes the expanded version.
            Radio112751_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(
                Radio112751_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);            
          }
          if (savePlaylist) {
            // The save sets its own SAVING, SAVED or ERROR_SAVING status, replacing EXPANDED.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again itself; the current shared playlist is what gets written.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = Radio112751_PlaylistManager.currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
    // work already in progress on the worker thread.
    final String action = intent != null ? intent.getAction() : null;
    if (intent != null ) {
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // The loader is marked directly and the expander through cancel(); the worker sees these
          // flags when its call returns.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Names containing broadcast are sent by this service; names containing action are requests it
   * handles.
   */
  public static final String ACTION_PLAYLIST_LOADED =
      Radio112751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      Radio112751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
      Radio112751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
      Radio112751_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
      Radio112751_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
  public static final String ACTION_LOAD =
      Radio112751_PlaylistManager.getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND =
      Radio112751_PlaylistManager.getActionPrefix() + "action.EXPAND";
  public static final String ACTION_CANCEL =
      Radio112751_PlaylistManager.getActionPrefix() + "action.CANCEL";
  public static final String ACTION_SAVE =
      Radio112751_PlaylistManager.getActionPrefix() + "action.SAVE";
  /**
   * Extra keys use their own prefix, not getActionPrefix.
   */
  public static final String EXTRA_FILENAME =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
