package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaeasylistening.Playlist.PlaylistExpander;
import com.ixlevan.usaeasylistening.Playlist.PlaylistLoader;
import com.ixlevan.usaeasylistening.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the playlist on a background thread.
 */
public class Radio112759_PlaylistManager extends IntentService {

			
	/**
	 * Name of the shared-preferences file that holds the status of this service.
	 */
	private static final String PREF_FILE_NAME = "com.ixlevan.usaeasylistening.Radio112759.PlaylistManager";

	
	/**
	 * We need an android-support-library broadcast manager so that the IntentService can send local (i.e., in-process)
	 * broadcasts that the controller activity can receive.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// A PlaylistLoader object to do the actual loading of the playlist
	private volatile PlaylistLoader playlistLoader;
	
	// A PlaylistExpander object that does the actual work of expanding a playlist
	private volatile PlaylistExpander playlistExpander;
	
	// The status of this IntentService (also stored in the shared preferences, where other
	// components read it)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to true when someone sends us the CANCEL command
	private volatile boolean cancelled;
	
	// A reference to the current playlist, shared with other components through the static accessors
	private static Playlist currentPlaylist;
	
	// A public way to get the currentPlaylist
	static Playlist getCurrentPlaylist()
	{
		// The field is static and not guarded by a lock, so the worker thread and other components
		// read and write the same reference.
		return currentPlaylist;
	}

	// A public way to set the currentPlaylist
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the shared playlist seen by every caller of getCurrentPlaylist(), including
		// this service's next EXPAND or SAVE.
		currentPlaylist = playlist;
	}
	
    /**
     * Names the worker thread.
     */
    public Radio112759_PlaylistManager() {
		super("Radio112759_PlaylistManager");
	}
    
	// Return the prefix for playlist-manager action strings, so that other classes can "register"
	// actions and receive this intent service's broadcasts.
	public static String getActionPrefix()
	{
    	return "com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.";
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent is handled, because savePlaylist() and broadcastError()
		// send through it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader in the SAVING state is left running so that a save already in progress finishes;
	 * loads and expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// If loading, inform the loader it needs to self-destruct;
		// don't cancel the loader if it's saving ...
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = LoaderState.CANCELLED;
		
		// If the playlist is expanding, stop it.
		if ((playlistExpander != null)
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	// Store a new state in the Shared Preferences
	private void setStatus(PlaylistStatus newStatus)
	{
		// Record the current status in this object
		status = newStatus;
		
		// Also record the current status in the shared preferences file
		SharedPreferences preferences = getSharedPreferences(Radio112759_PlaylistManager.PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		// commit() writes synchronously, so the new status is in the file before setStatus()
		// returns and before any broadcast that follows it.
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// Retrieve the Playlist Manager's stored status from the Shared Preferences
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// With no stored STATUS the result is UNKNOWN; valueOf() throws IllegalArgumentException
		// if the stored text is not a PlaylistStatus constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Radio112759_PlaylistManager.PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		
		if (null != preferences && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	// A convenience routine that asks the playlist manager for its STATUS ...
	//		if we're expanding, return true, else return false
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// A convenience routine that asks the playlist manager for its STATUS ...
	//		if we're loading or expanding, return true, else return false
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// A convenience routine that asks the playlist manager for its STATUS ...
	//		if we're saving or expanding, return true, else return false
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	// Actions
	
	// Incoming actions that we can receive
	private static final String ACTION_LOAD	= getActionPrefix() + "action.LOAD";
	/**
	 * Each action is the shared prefix plus a suffix, so senders and this service match only while
	 * getActionPrefix() stays unchanged.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Outgoing broadcasts that we send
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
																						+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
																						+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
																						+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	
	// The action intent that we receive from the controller class contains
	// extras: a filename (as a string) and the maximum age of the playlist (in milliseconds).
	public static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
	
	// We will also receive extras that we use when expanding the playlist
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
																= "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
																= "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// We will also receive one more flag for expanding: whether to save the expanded playlist when
	// we're done
	private static final String EXTRA_SAVE_AFTER_EXPANDING
																			= "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Factory method to make the intent that asks this intent service to load the given playlist file;
	// a maximum age of 0 accepts the playlist however old it is.
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent result = new Intent(Radio112759_PlaylistManager.ACTION_LOAD, null, context,
								Radio112759_PlaylistManager.class);
		
		result.putExtra(Radio112759_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check in loadPlaylist(); the one-day default
		// in onHandleIntent applies only when this extra is absent.
		result.putExtra(Radio112759_PlaylistManager.EXTRA_MAX_AGE, (long) 0);
		
		return result;
	}

	// Loads the existing saved playlist from disk
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Stored in the field so that a CANCEL in onStartCommand() or onDestroy() reaches this
		// load.
		playlistLoader = new PlaylistLoader();
		
		Playlist result = null;
		
		PlaylistStatus status = PlaylistStatus.LOADING;
		
		if (playlistLoader != null) {
			
			try {
				// Taken before the blocking load, so the age is measured from when loading
				// started.
				long localTime = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);				// WARNING: blocking call
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
					// now look at the freshness of the new playlist ...
				{
					// Example: timestamp 1,000 and localTime 5,000 give an age of 4,000 ms, which
					// is fresh for a maxAge of 3,600,000. A timestamp later than localTime gives a
					// negative age, which counts as stale.
					long playlistAge = localTime - playlistLoader.timestamp;
					// if age is outside the range maxAge ... don't return the playlist
					if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						// Stale playlist
						result = null;
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
					else
					{
						// Fresh playlist
						result = playlistLoader.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						
						// Only a fresh playlist reaches AudioService. After a cancelled load no
						// status is written here, so the field stays LOADING.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch has to stay before the
				// general one.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		} // if playlistLoader is not null
		
		return result;
	}
	
	
	
	
	// Save the given playlist at this point in the processing chain (not necessarily within the UI thread),
	// and let everyone know when the playlist has been saved.
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			PlaylistStatus status = PlaylistStatus.SAVING;
			// SAVING is set before the loader is replaced, so onDestroy() will not cancel this
			// save.
			setStatus(status);
			
			playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				
				// Send a broadcast signal that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returning here keeps the success path away from the ERROR_SAVING code below.
				return;						// SUCCESS
			} catch (IOException e) {
				e.printStackTrace();		// for debugging
			}
		} // if playlist isn't null
		
		// If we get here, something must have gone wrong ...
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		
		broadcastError(filename, null);
	}

	// Specific method to broadcast the playlist-manager error condition
	// (this assumes that all the useful information about the error is already recorded in this object)
	private void broadcastError(String filename, String playlistID) {
		
		// Send a broadcast signal with the current (error) status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers must call setStatus() with the error status before
		// calling this.
		broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename)
			broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_FILENAME, filename);
		if (null != playlistID)
			broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
		return;
	}

	
	/**
	 * Runs on the main thread while onHandleIntent() may be blocked on the worker. If CANCEL were
	 * only queued, it would be seen after the current job finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//
		// If the action was to cancel the intent service's currently scheduled work,
		// take action immediately (rather than waiting for this thread to stop executing);
		// i.e., set the cancelled flag and the loader's state to cancelled, and cancel the expander.
		//
		if (null != intent
				&& Radio112759_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing in this class clears the flag, so every later LOAD or EXPAND handled by this
			// instance reports cancellation.
			cancelled = true;
			
			if (playlistLoader != null)
				playlistLoader.state = LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// With no start id, stopSelf() stops the service even when other intents are still
			// queued.
			stopSelf();
		}
		
		// CANCEL is still passed on and queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}    
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default is 3600 × 24 × 1000 = 86,400,000 ms. createLoadIntent() always sets
				// 0, so this default applies only to other senders.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 3600*24 * 1000); // one day
				
				if (filename != null && !"".equals(filename)) {
					// playlist can still be null, but that will be handled below.
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a load that returned a
					// playlist but was cancelled is still reported as CANCELLED_LOADING.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						
						if (playlist != null) {
							// Success!
							// Send a broadcast signal that the loaded playlist is fresh and available
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio112759_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so that receivers can call
							// getCurrentPlaylist() as soon as they get it.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_PLAYLIST_ID,
											playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						} // if playlist isn't null
					}
					else {
						// Playlist was either missing, too old or unreadable ...
						// Send a broadcast signal that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio112759_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist(), or LOADING
						// when the loader was cancelled.
						broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} // if filename is not null
				else
				{
					
					// Null or empty filename.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// This local shadows the field; broadcastError() reads the field, which only
				// setStatus() updates.
				PlaylistStatus status = PlaylistStatus.EXPANDING;
				setStatus(status);
				
				// Expand the current playlist
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistID = playlist.id;
					
				    // A missing extra leaves 0, which names no resource, so getStringArray() below
				    // throws Resources.NotFoundException; all four ids are needed.
				    int filesResId = intent.getIntExtra(
				    		Radio112759_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(
				    		Radio112759_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(
				    		Radio112759_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(
				    		Radio112759_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				    String filename = intent.getStringExtra(
				    		Radio112759_PlaylistManager.EXTRA_FILENAME);
				    
				    // A null filename passes this test, so the flag can be true without a name;
				    // savePlaylist() then reports ERROR_SAVING.
				    boolean saveAfterExpanding = (!"".equals(filename)
				    								&& intent.getBooleanExtra(
													    		Radio112759_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
													    		false));
				    
					Playlist result = null;
	
					if (cancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError((String) null, playlist.id);
						// null filename and the current (to-be-expanded) playlist
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (null != resources)
						{
						    // Stored in the field so that CANCEL or onDestroy() can stop the
						    // expansion.
						    playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (null != playlistExpander)
							{
							    String [] files = resources.getStringArray(filesResId);
							    String [] titles = resources.getStringArray(titlesResId);
							    String [] descriptions = resources.getStringArray(descriptionsResId);
							    String [] trackTypes = resources.getStringArray(trackTypesResId);
							    
								// Copy the playlist's attributes to the expander, then expand the
								// resource arrays into a new playlist.
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								result = playlistExpander.expand(files, titles, descriptions,
																trackTypes)
													.build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if it produced a playlist.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled())
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError((String) null, playlistID);
					}
					else if (result != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						
						// Receives the playlist from before the expansion; currentPlaylist is
						// switched to the result only after this call.
						AudioService.onPlaylistExpanded(playlist);
						
						if (result != null) {
							// Send a broadcast signal that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so that receivers see the expanded
							// playlist.
							currentPlaylist = result;
							
							broadcastIntent.putExtra(Radio112759_PlaylistManager.EXTRA_PLAYLIST_ID,
											result.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						} // if playlist isn't null
						
						// If we're successful and the caller wants to save the expanded playlist ...
						// then save the playlist
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					}
					else
					{
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError((String) null, playlistID);
					}
				} // if playlist is not null
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					// There was no current playlist, so the broadcast carries neither a filename
					// nor an id.
					broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist() sets SAVING again, but only when the playlist and filename are
				// valid.
				PlaylistStatus status = PlaylistStatus.SAVING;
				setStatus(status);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The save routine sends its own broadcasts.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// We've already handled job canceling with a direct check inside of onStartCommand;
				// just fall through.
			}
		} // if |intent| is not null
	} // protected void onHandleIntent
	
	
} // public class Radio112759_PlaylistManager extends IntentService
