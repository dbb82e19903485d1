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
 * <p>
 * A Service that manages the loading and saving of playlists (using {@link Intent Intents}),
 * as well as their creation through (possibly asynchronous, possibly slow) expansion, and
 * maintenance. Handles potential Exceptions that may occur when reading playlists, and caches
 * references to the current playlist so it can easily be retrieved, etc.
 * </p>
 * <p>
 * The status of the most recent operation is stored in the SharedPreferences file
 *    named by PLAYLIST_MANAGER_PREFERENCE_FILE_NAME.
 * </p>
 */
public class Radio112771_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix. Extras use PREFIX_EXTRA, which differs, so
	 * building extra keys from this prefix would not match.
	 */
	private static final String ACTION_PREFIX
	                                  = "com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.";
	private static final String ACTION_LOAD
	                                  = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND
	                                  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
	                                  = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
	                                  = ACTION_PREFIX + "action.CANCEL";

	private static final String  BROADCAST_PREFIX
	                                  = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED
	                                  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
	                                  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
	                                  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
	                                  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR
	                                  = BROADCAST_PREFIX + "ERROR";

	/**
	 * Default maximum age of a loaded playlist, in milliseconds (one day).
	 */
	private static final long   NEW_PLAYLIST_VALIDITY_PERIOD
	                                  = 86400000L;

	/** Extras use a prefix without the "Radio112771" part of the action prefix */
	private static final String PREFIX_EXTRA
	                                  = "com.ixlevan.usaeasylistening.PlaylistManager.extra.";
	
	/** 
	 * A long value containing the maximum age, in milliseconds, of a playlist file that is
	 *    still accepted; 0 or less accepts any age
	 *    (PlaylistManager.ACTION_LOAD only)
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS         = PREFIX_EXTRA + "MAX_AGE_MILLISECS";

	/**
	 * The file from which to load, or to which to save, the playlist
	 */
	private static final String EXTRA_FILENAME                  = PREFIX_EXTRA + "FILENAME";
	
	/**
	 * The resid of the string-array containing the files of the tracks
	 *    (PlaylistManager.ACTION_EXPAND  only)
	 */
	private static final String EXTRA_FILES_RES_ID              = PREFIX_EXTRA + "FILES_RES_ID";
	
	/**
	 * The resid of the string-array containing the titles of the tracks
	 *    (PlaylistManager.ACTION_EXPAND  only)
	 */
	private static final String EXTRA_TITLES_RES_ID             = PREFIX_EXTRA + "TITLES_RES_ID";

	/**
	 * The resid of the string-array containing the short descriptions of the tracks
	 *    (PlaylistManager.ACTION_EXPAND  only)
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	
	/**
	 * The resid of the string-array containing the track types of the tracks
	 *    (PlaylistManager.ACTION_EXPAND  only)
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID        = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";		
	
	/**
	 * Whether the expanded playlist is to be saved to the file given by EXTRA_FILENAME
	 *    (PlaylistManager.ACTION_EXPAND  only)
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";		

	/**
	 * Carried by ERROR and PLAYLIST_NOT_LOADED broadcasts as the name of the status at the time of
	 * sending.
	 */
	private static final String EXTRA_STATUS                    = PREFIX_EXTRA + "STATUS";

	private static final String EXTRA_PLAYLIST_ID               = PREFIX_EXTRA + "PLAYLIST_ID";
	
	/**
	 * Same key as EXTRA_FILENAME, so callers may use either name.
	 */
	private static final String extraFilename                   = EXTRA_FILENAME;

	private static final String extraPlaylistId                 = EXTRA_PLAYLIST_ID;
	
	/**
	 * The name of the SharedPreferences file in which are stored various values and
	 *    state that relate to requests for operations on playlists.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCE_FILE_NAME
	                                  = "com.ixlevan.usaeasylistening.Radio112771.PlaylistManager";

    /** The current playlist */
    private static       Playlist       currentPlaylist;
    
    /**
     * Assigned in onCreate, so every broadcast relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or expander the worker thread last stored here.
	 */
	private volatile Playlist.PlaylistLoader  loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by onStartCommand, and nothing in this class clears it, so it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean  cancelled;
    
	/**
	 * In-memory mirror of the persisted status. Error broadcasts read it, so set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus     status        = PlaylistStatus.UNKNOWN;



	public Radio112771_PlaylistManager()
	{
		super("Radio112771_PlaylistManager");
	}
	
	/**
	 * Returns an Intent requesting that the playlist in the given file be loaded,
	 *    whatever its age.
	 * 
	 * @param context   A Context; must not be null
	 * @return          a newly-constructed Intent
	 */
	static Intent createLoadIntent(Context context, String filenameExtra)
	{
		Intent intent = new Intent(ACTION_LOAD,
		                           null,
		                           context,
		                           Radio112771_PlaylistManager.class);
		intent.putExtra(extraFilename,
		                filenameExtra);
		// 0 means any age is accepted. Without this extra, ACTION_LOAD falls back to
		// NEW_PLAYLIST_VALIDITY_PERIOD.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
		                0L);
		
		return intent;
	}
	

	/**
	 * Loads a playlist from the given file.
	 * Ignores the playlist file if it is older than the given maximum age.
	 * 
	 * @param playlistFileName           the name of the file containing the playlist
	 * @param maxAgeMilliseconds         the maximum acceptable age, in milliseconds;
	 *                                      0 or less accepts any age
	 * @return                           A Playlist, or null
	 */
	private Playlist loadPlaylist(String playlistFileName,
                                  long   maxAgeMilliseconds)
	{
		Playlist returnPlaylist = null;
		
		// Kept in the field so a cancel request arriving on the main thread can reach this load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the load takes does not count toward the
				// file's age.
				long   currentTime     = System.currentTimeMillis();
	
				loader.load(this,
				            playlistFileName);

				// A cancelled load returns null and leaves the status as the caller set it, normally
				// LOADING; a failed one sets ERROR_LOADING.
				if (! loader.isCancelled() &&
					! loader.hasFailed())
				{
					// For example, a timestamp one hour old gives an age of 3600000 ms, well under
					// a one-day limit of 86400000, so it is accepted.
					long   age             = currentTime - loader.timestamp;
	
					// A negative age, meaning a timestamp in the future, is rejected as stale, but
					// only when a limit is set. With a limit of 0 or less, any age passes.
					if (maxAgeMilliseconds > 0 &&
						(age < 0 ||
						 age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						
						returnPlaylist = null;
					}
					else
					{
						returnPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(returnPlaylist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// No broadcast here. onHandleIntent sends PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
				returnPlaylist = null;				
			}
			catch (IOException ioe)
			{				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);

				returnPlaylist = null;
			}
		}
		
		return returnPlaylist;
	}


	/**
	 * Reads the status most recently recorded by the PlaylistManager.
	 * 
	 * @param context    the context of the Activity or other component making the request
	 * 
	 * @return           the recorded status, or UNKNOWN if none has been recorded
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue          = PlaylistStatus.UNKNOWN;
		// Reading the persisted value lets components check progress without a reference to the
		// running service.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_NAME,
		                                                                   Context.MODE_PRIVATE);
		
		if (sharedPreferences != null &&
		    sharedPreferences.contains("STATUS"))
		{
			String valueAsString = sharedPreferences.getString("STATUS",
			                                                   PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			returnValue = PlaylistStatus.valueOf(valueAsString);
		}
		return returnValue;
	}
	


	/**
	 * Returns the string that every action and broadcast related to playlist management
	 * will start with.
	 *
	 * @return the action prefix as just described
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	

	/**
	 * Saves a playlist to a given file.
	 * 
	 * @param playlistToSave
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		// A null or empty file name, or a null playlist, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlistToSave != null &&
			fileName       != null &&
			! "".equals(fileName))
		{
			// While the status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader from an earlier load, so later cancellation targets this save's
			// loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader == null)
				return;

			try
			{
				loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(extraFilename,
				                         fileName);

				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached for invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName,
		               null);
	}


	/**
	 * Stores the overall status of manipulating the playlist in the preferences.
	 * A status can be saved by the PlaylistManager in the course of several related processes
	 *    (e.g., loading, and saving a playlist); only the most recent will be saved.
	 *    
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences             sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_NAME,
		                                                                       Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
	
			if (preferenceEditor != null)
			{
				preferenceEditor.putString("STATUS",
		                                   newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				preferenceEditor.commit();
			}
		}
	}

	
	private void broadcastError(String filename,
	                            String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
		                         status.name());
		if (filename != null)
			broadcastIntent.putExtra(extraFilename,
			                         filename);
		if (playlistId != null)
			broadcastIntent.putExtra(extraPlaylistId,
			                         playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	

	/**
	 * Returns a reference to the current Playlist object.
	 *  
	 * @return a good reference, or null
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, so they reflect the last operation even after
		// the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
		       currentStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
		       currentStatus == PlaylistStatus.EXPANDING;
	}
	

	private boolean isCancelled()
	{
		 return cancelled;
	}
	


	/**
	 * Expands the current Playlist using the string-array resources named in the Intent.
	 * If successful, it will
	 *   make the expanded Playlist the current one
	 *   broadcast the newly expanded Playlist
	 *   save it, if requested
	 * 
	 * @param queryIntent   the ACTION_EXPAND Intent
	 */
	private void expandPlaylist(Intent queryIntent)
	{
		Playlist returnPlaylist = null;
		
		// Persisted first, so isExpanding reports true for the whole expansion.
		setStatus(PlaylistStatus.EXPANDING);
		
		Playlist oldPlaylist   = getCurrentPlaylist();
		
		String  playlistId      = null;
		
		if (oldPlaylist != null)
		{
			playlistId      = oldPlaylist.id;
	
			// A missing extra yields 0, and getStringArray throws Resources.NotFoundException for
			// that id.
			int     filesResId              = queryIntent.getIntExtra(EXTRA_FILES_RES_ID,
			                                                          0);
			int     titlesResId             = queryIntent.getIntExtra(EXTRA_TITLES_RES_ID,
			                                                          0);
			int     descriptionsResId       = queryIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
			                                                          0);
			int     typesResId              = queryIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
			                                                          0);
			String  newFilename             = queryIntent.getStringExtra(extraFilename);		
			// An empty file name disables saving. A null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding      = "".equals(newFilename)
			                                     ? false
			                                     : queryIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
			                                                                       false);
			
			// A cancel that arrived before expansion began skips building the playlist entirely.
			if (isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null,
				               oldPlaylist.id);
				return;
			}
			else
			{
				Resources res = getResources();
				
				if (oldPlaylist != null &&
					res != null)
				{
					// Stored in the field so onStartCommand or onDestroy can cancel the expansion
					// midway.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					
					if (expander != null)
					{
						String[]               descriptions;
						String[]               titles;
						String[]               files;
						String[]               trackTypes;
						
						descriptions = res.getStringArray(descriptionsResId);
						titles       = res.getStringArray(titlesResId);
						files        = res.getStringArray(filesResId);
						trackTypes   = res.getStringArray(typesResId);
						
						// The expanded playlist keeps the old playlist's title, category,
						// description and logo.
						expander.author       = oldPlaylist.author;
						expander.category    = oldPlaylist.category;
						expander.description = oldPlaylist.description;
						expander.imageUrl        = oldPlaylist.imageUrl;
						returnPlaylist = expander.expand(files,
						                                 titles,
						                                 descriptions,
						                                 trackTypes).build();
					}
				}
			}
		
			// A cancellation during expansion takes precedence over any playlist that was built.
			if (expander != null &&
				expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,
				               playlistId);
			}
			else
			{
				if (returnPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (returnPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = returnPlaylist;
						
						broadcastIntent.putExtra(extraPlaylistId,
						                         returnPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving afterwards moves the persisted status on from EXPANDED to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(returnPlaylist,
						             newFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null,
					               playlistId);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null,
			               null);
		}
	}
	
    @Override
    public void onCreate()
    {
		super.onCreate();

		// LocalBroadcastManager keeps these broadcasts within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Stop any loading or expansion still in progress, unless a save is under way
    	if (status != PlaylistStatus.SAVING &&
    		loader != null                  && 
    		(loader.isRunning() ||
    		 loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null &&
    		(expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
		}
        super.onDestroy();
    }

    
    
	/**
	 * Called from the worker thread of this IntentService.
	 * An attempt is made to interpret the supplied Intent as a request to perform some action
	 *     on the playlist (e.g., load it from a file, expand it, save it to a file)
	 * Cancellation requests are handled in onStartCommand.
	 */
	@Override 
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
    			setStatus(PlaylistStatus.LOADING);

				String filename   = intent.getStringExtra(EXTRA_FILENAME);
				// Unlike createLoadIntent, a load Intent without a max-age extra gets the one-day
				// limit.
				long   maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				                                        NEW_PLAYLIST_VALIDITY_PERIOD);
				
				
				if (filename == null ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename,
					               null);
				}
				else
				{
					Playlist lPlaylist = loadPlaylist(filename,
					                                  maxAge);
					
					// The cancellation check runs after loading, so a loaded playlist is discarded
					// and CANCELLED_LOADING replaces FRESH.
					if (isCancelled() ||
						(loader    != null &&
						 loader.isCancelled()) ||
						(expander  != null &&
						 expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename,
						               null);
					}
					else
					{
						if (lPlaylist != null)
						{
							if (lPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast, so receivers can fetch the playlist
								// through getCurrentPlaylist.
								currentPlaylist = lPlaylist;
								
								broadcastIntent.putExtra(extraFilename,
								                         filename);
								broadcastIntent.putExtra(extraPlaylistId,
								                         lPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,
							                         status.name());
							broadcastIntent.putExtra(extraFilename,
							                         filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							
							return;
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				expandPlaylist(intent);
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Persisted here even though savePlaylist sets it again, so a null current
				// playlist still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename   = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(getCurrentPlaylist(),
				             filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Handles cancellation requests immediately, before the Intent is queued:
	 *    sets the cancellation flag, stops any loading or expansion and stops the Service.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Runs on the main thread before queueing, so a cancel takes effect while the worker
		// thread is busy with an earlier Intent.
		if (intent != null &&
		    ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	    	if (expander != null)
	    		expander.cancel();
			
			stopSelf();
		}
        // The cancel Intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
