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
 * IntentService to load, expand and save playlists associated with a radio
 * station.
 * 
 */
public class Radio112767_PlaylistManager extends IntentService {
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Playlist being loaded
	private volatile Playlist.PlaylistLoader loader;
	
	// Playlist being expanded
	private volatile Playlist.PlaylistExpander expander;
	
	// Status of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local Broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// Cancelled indicator
	private volatile boolean cancelled;
	
	/** Create a new PlaylistManager instance */
	public Radio112767_PlaylistManager() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Radio112767_PlaylistManager");
	}
	
	/**
	 * Create an intent for this class
	 * 
	 * @param context calling context
	 * @param filename name of the playlist to load
	 * @return an intent to launch this class 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create the intent
		Intent it = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio112767_PlaylistManager.class);
		// A maximum age of 0 turns the age check off; if the extra is missing, onHandleIntent uses
		// one day (86400000 ms) instead.
		it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		// Return the intent
		return it;
	}
	
	/**
	 * Load the named playlist 
	 * @param filename name of the playlist file 
	 * @param maxAgeMilliseconds maximum age/date of the playlist file
	 * @return the loaded playlist or null if none could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		// Load the playlist
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel it while
		// it runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			// Initiate playlist loading
			try{
				// Load all files/folders from the playlist
				long before = System.currentTimeMillis();
				// The time is taken before loading so the age is measured from the start of this
				// request.
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING,
				// and both return null.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Check the maximum age/date of the playlist
				long age = before - loader.timestamp;
				// A negative age means the file is dated after the load began. With a max of
				// 86400000, before = 100000000 and lastModified = 10000000, age is 90000000, so
				// the file is STALE and is not parsed.
				if(maxAgeMilliseconds > 0 && 
						(age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Parsing happens only after the age check passes.
				playlist = loader.getPlaylist(this);
				
				// Update status
				setStatus(PlaylistStatus.FRESH);
				
				// Tell the playback audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Return the playlist
		return playlist;
	}
	
	/**
	 * Retrieve the last status constant stored in shared preferences
	 * @param context the context to use to get Preferences data
	 * @return status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is read back from preferences so callers without a service instance can query it.
		SharedPreferences pref;
		
		// Get shared preferences
		pref = context.getSharedPreferences(
				"com.ixlevan.usaeasylistening.Radio112767.PlaylistManager", Context.MODE_PRIVATE);
		
		// If we have valid preferences
		if(null != pref){
			// Look for the status
			if(pref.contains("STATUS"))
				result = PlaylistStatus.valueOf(
						pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		// Return the status
		return result;
	}

	/**
	 * Prefix used to ensure unique actions for separate radio stations
	 * @return the prefix string
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so senders and receivers must
		// use it too.
		return "com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.";
	}
	
	/**
	 * Set the currently loaded/expanded playlist 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist){
		// The field is static, so the playlist outlives each service instance, which stops once
		// its queue is empty.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the current playlist to the named file
	 * 
	 * @param playlist the playlist to save
	 * @param filename the filename to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Save the playlist - if we can
		if(null != playlist && null != filename && !"".equals(filename)) {
			// Update status
			setStatus(PlaylistStatus.SAVING);
			
			// A save replaces the loader field, so a later cancel or destroy acts on the saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if(null != loader) {
				// Save the playlist
				try{
					loader.save(this, filename);
					
					// Update status
					setStatus(PlaylistStatus.SAVED);
					
					// Send messages
					Intent it = new Intent();
					it.setAction(getActionPrefix() + 
							"broadcast.PLAYLIST_SAVED");
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(it);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The status is set first because broadcastError sends the current status.
					broadcastError(filename, null);
				}
			}
		}
		else{
			// Notify of problem
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null or empty filename, or a null playlist, ends here without touching any file.
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status of the playlist manager - local and then 
	 * shared preferences 
	 * @param status the new constant 
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences pref;
		
		// Set internal status
		this.status = status;
		
		// Set external status
		pref = getSharedPreferences(
				"com.ixlevan.usaeasylistening.Radio112767.PlaylistManager", Context.MODE_PRIVATE);
		if(null != pref) {
			// Get editable preferences
			SharedPreferences.Editor editor = pref.edit();
			if(null != editor){
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error
	 * 
	 * @param filename filename being loaded/saved or null
	 * @param playlistId name of playlist being expanded or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction(getActionPrefix() + "broadcast.ERROR");
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, because the status value is read here.
		it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) 
			it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(it);
	}

	/**
	 * Get the current playlist (not necessarily expanded)
	 * @return the current playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if the playlist is currently being expanded
	 * @param context Context needed to get preferences
	 * @return true if so
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist is currently being loaded/expanded
	 * @param context Context needed to get preferences
	 * @return true if so
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist is currently being saved/expanded
	 * @param context Context needed to get preferences
	 * @return true if so
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get Local Broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Stop playlist loading
		if(PlaylistStatus.SAVING != status) {
			if(null != loader) {
				if(loader.isRunning() || loader.isPending()) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop playlist expanding
		if(null != expander) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		// Do default activity
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * 
     * DO NOT RUN THIS METHOD ON THE MAIN THREAD
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// If we have a valid intent 
		if(null != intent) {
			// Process loading
			final String action = intent.getAction();
			if(
					(getActionPrefix() + "action.LOAD").equals(action)) {
				// This is written before the extras are checked, so isLoading reports true while
				// the request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				// A missing extra means one day; createLoadIntent sends 0, which turns the age
				// check off.
				final long expires = intent.getLongExtra(
						"com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, expires);
					
					// If the playlist loading was cancelled, we are done
					if(cancelled || 
							(null != loader && loader.isCancelled()) || 
							(null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null != loadedPlaylist){
						// Notify that playlist was loaded
						if(null != loadedPlaylist) {
							// Notify
							Intent it = new Intent();
							it.setAction(getActionPrefix() + 
									"broadcast.PLAYLIST_LOADED");
							it.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on a successful load.
							currentPlaylist = loadedPlaylist;
							it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
							it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", 
									loadedPlaylist.id);
							broadcaster.sendBroadcast(it);
						}
					}
					else{
						// Notify that a playlist was not loaded
						Intent it = new Intent();
						it.setAction(getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
						it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(it);
					}
				}
			} 
			else if((getActionPrefix() +
					"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean save = false;
				// EXPAND works on the current playlist and fails at once if none has been loaded.
				Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				// Check expander params
				if(null != oldPlaylist) {
					playlistId = oldPlaylist.id;
					// All four resource IDs must be given. A missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					filesResId = intent.getIntExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and sets
					// ERROR_SAVING.
					save = !"".equals(filename) &&
							intent.getBooleanExtra(
							"com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Handle case where playlist expanding is cancelled
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(null != oldPlaylist){
					// Create an expander to go with the current playlist
					Resources res = getResources();
					if(null != res) {
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
						if(null != expander) {
							// Get string arrays from resources
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(
									trackTypesResId);
							
							// Load all files/folders from the playlist
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.imageUrl = oldPlaylist.imageUrl;
							expandedPlaylist = expander.expand(
									files, titles, descriptions,
									trackTypes ).build();
						}
					}
				}
				
				// If the playlist expanding was cancelled, we are done
				if(null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(null != expandedPlaylist){
					// Notify that playlist was expanded
					if(null != expandedPlaylist) {
						// Update status
						setStatus(PlaylistStatus.EXPANDED);
						
						// Tell the playback audio service
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						// Notify
						Intent it = new Intent();
						it.setAction(getActionPrefix() + 
								"broadcast.PLAYLIST_EXPANDED");
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful expand.
						currentPlaylist = expandedPlaylist;
						it.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", 
								expandedPlaylist.id);
						broadcaster.sendBroadcast(it);
					}

					// Handle save after load
					if(save) 
						savePlaylist(expandedPlaylist, filename);
				}
				else{
					// Notify of problem
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			}
			else if((getActionPrefix() +
					"action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = 
						intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if((getActionPrefix() +
					"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent){
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the queued
			// intents, so it can stop the work in progress.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(null != loader) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
