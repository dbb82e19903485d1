/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can report progress from any component without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which a later expand or save reads. An expand or
 * save therefore needs a playlist put there first by a load, an expand or setCurrentPlaylist. A
 * cancel intent is intercepted in onStartCommand on the main thread and flags the running loader
 * or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112754_PlaylistManager extends IntentService 
{
	// Intent actions and extras.  
	private static final String ACTION_PREFIX = "com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.";
	/**
	 * Requests handled by onHandleIntent; of these, only ACTION_LOAD has a factory here,
	 * createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
	 * carries the id, SAVED carries the filename, and ERROR carries status plus whichever of
	 * filename and id is known.
	 */
	private static final String BROADCAST_LOADED_BASE = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.ixlevan.usaeasylistening.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Private preferences file mirroring status under the PREFERENCES_STATUS key, stored as the
	 * enum name.
	 */
	private static final String PREFERENCES_NAME = "com.ixlevan.usaeasylistening.Radio112754.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Written only through setStatus, so it matches the persisted copy; volatile because onDestroy
	 * reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers; replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private      LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load or save and by each expand; volatile so onStartCommand and onDestroy
	 * on the main thread can see and cancel the one the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** variable that will be checked in the Handler */
	private volatile boolean cancelled;
	   
	public Radio112754_PlaylistManager() 
	{
		super("Radio112754_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader used for saving is left alone, so destroying the service does not flag a save
		// as cancelled; a running or pending load is flagged by setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	};
	
	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename_playlist) 
	{
		// Explicit intent aimed at this service, so it arrives in onHandleIntent as ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112754_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename_playlist);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0: no max age
		return intent;
	}
	
	/**
	 * Returns the parsed playlist only when loading ends uncancelled, without failure and within
	 * the age limit; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING when the loader was cancelled, which onHandleIntent detects afterwards.
	 */
	private Playlist loadPlaylist(String filename_playlist, long max_age_millisecs) 
	{
		Playlist playlist = null;
		long current_time;
		
		loader = new Playlist.PlaylistLoader();          // new each time
		if (loader != null) 
		{
	 		try 
			{
	 			// Read before loading, so the age is measured from when the request started.
	 			current_time = System.currentTimeMillis();
	 			loader.load(this, filename_playlist);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) 		// not cancelled or error loading
				{
			        long playlist_age_millisecs = current_time - loader.timestamp;
	
			        // Applies only when max_age_millisecs is positive. Example: a limit of
			        // 86,400,000 and a timestamp 90,000,000 ms before current_time give an age of
			        // 90,000,000, above the limit, so status becomes STALE and null is returned; a
			        // timestamp after current_time gives a negative age and is also STALE.
			        if ((max_age_millisecs) > 0 && (playlist_age_millisecs < 0 || playlist_age_millisecs > max_age_millisecs))
			        	setStatus(PlaylistStatus.STALE);
			        else 							// load the playlist
					{
					    playlist = loader.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        // AudioService is told about the playlist here, before onHandleIntent
				        // sends the loaded broadcast.
				        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException e) 
			{
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component; returns UNKNOWN when nothing is
	 * stored, and a stored string naming no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		SharedPreferences sharedPreferences;
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(PREFERENCES_STATUS)))
			ps = PlaylistStatus.valueOf(
					sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ps;
	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * The three checks use readStatus rather than the field, so they reflect the last step
	 * recorded by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus;
		boolean is_expanding = false;
		
		playlistStatus = readStatus(context);
		is_expanding = (playlistStatus == PlaylistStatus.EXPANDING);
		return is_expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus;
		boolean is_loading_expanding = false;
		
		playlistStatus = readStatus(context);
		is_loading_expanding = ((playlistStatus == PlaylistStatus.LOADING) 
									|| (playlistStatus == PlaylistStatus.EXPANDING));
		return is_loading_expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus;
		boolean is_saving_expanding = false;
		
		playlistStatus = readStatus(context);
		is_saving_expanding = ((playlistStatus == PlaylistStatus.SAVING) 
									|| (playlistStatus == PlaylistStatus.EXPANDING));
		return is_saving_expanding;
	}

	/**
	 * Broadcasts SAVED with the filename on success; a null playlist, a null or empty filename or
	 * an IOException leaves status ERROR_SAVING and sends an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename_playlist) 
	{
		Intent broadcastIntent;
		
        if ((playlist != null) && (filename_playlist != null) && (!"".equals(filename_playlist))) 
        {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; with status SAVING, onDestroy skips it, though a
			// cancel intent in onStartCommand still flags it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filename_playlist);
				
					// Playlist saved, broadcast it
					setStatus(PlaylistStatus.SAVED);
			        broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename_playlist); 
			        broadcastManager.sendBroadcast(broadcastIntent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename_playlist, null);
				}
			}
        }
        else 
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename_playlist, null);
        }
		
	}
	
	/**
	 * Updates the in-memory and persisted status together; call it before broadcastError, since
	 * that broadcast sends the current status.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		this.status = status;
		sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) 
		{
			editor = sharedPreferences.edit();
			if (editor != null) 
			{
				editor.putString(PREFERENCES_STATUS, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename_playlist, String playlist_id) 
	{
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers the cause, such as CANCELLED_LOADING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		if (filename_playlist != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename_playlist);
		if (playlist_id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Intents arrive here one at a time in the order they were sent, so a save queued after an
	 * expand sees the expanded currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        Intent broadcastIntent;
        Playlist playlist = null;

		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
            {
				setStatus(PlaylistStatus.LOADING);
                final String filename_playlist = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
    			// createLoadIntent always sets 0, so its loads accept any age.
    			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
    			if (filename_playlist != null && !"".equals(filename_playlist))
    			{
                	playlist = loadPlaylist(filename_playlist, max_age_millisecs);
        			// Checked before the result, so a cancel that lands after loading finished
        			// still yields CANCELLED_LOADING and the playlist is neither stored nor
        			// broadcast; a cancelled expander left from an earlier expand also counts.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename_playlist, null);
        			}
        			else if (playlist != null) 			// broadcast result
        			{
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED_BASE);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successfully loaded playlist becomes currentPlaylist for later
						// expand and save requests.
						currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename_playlist); 
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
		        	}
        			else 												// null playlist 
			        {
                        // Status tells receivers why loading failed: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());       
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename_playlist);  
		        		broadcastManager.sendBroadcast(broadcastIntent);
			        }
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename_playlist, null);
    			}
            }
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Recorded even when no current playlist exists; ERROR_EXPANDING then replaces it
				// at once.
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the expansion works on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				Playlist current_playlist = currentPlaylist;
				if (current_playlist != null)
				{
                	String playlist_id = current_playlist.id;
                    // Each id must name a string array; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0 when an extra is absent.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename_playlist = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding; 
                    
                    // An empty filename turns off saving after expansion, whatever the extra says.
                    if ("".equals(filename_playlist))  
                    	save_after_expanding = false;
                    else
                    	save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag set by onStartCommand stops the request before any work, reporting
                    // the current playlist id.
                    if (cancelled) 
                    {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, current_playlist.id);
                    	playlist = null;
                    	return;
                    }
					else if (current_playlist != null) 		
					{
						Resources resources = getResources(); 
						if (resources != null) 
						{
							// Starts from the current playlist's id and name and copies its
							// description, author, category and image URL, so the expanded
							// playlist keeps that metadata.
							expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
							if (expander != null) 
							{
								String [] files = resources.getStringArray(files_res_id); 
			                    String [] titles = resources.getStringArray(titles_res_id); 
			                    String [] descriptions = resources.getStringArray(descriptions_res_id); 
			                    String [] track_types = resources.getStringArray(track_type_res_id); 
								
								expander.description = current_playlist.description; 	// playlist creation time
								expander.author = current_playlist.author;
								expander.category = current_playlist.category;
								expander.imageUrl = current_playlist.imageUrl;
								
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Checked even after build returned, so a cancel during expansion reports
					// CANCELLED_EXPANDING instead of success.
					if (expander != null && (expander.isCancelled())) 			// cancelled  
					{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist_id);
					}
					else if (playlist != null) 			// succeeded  
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(current_playlist);
                        if (playlist != null) 
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (save_after_expanding) // user requested auto-save after expanding    
						{
							savePlaylist(playlist, filename_playlist);
						}
					}
					else								// failed
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else  // could not find current playlist
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// Saves whatever currentPlaylist holds at this point; a null there ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
                String filename_playlist = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename_playlist);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the request the worker is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action;
		
		if (intent != null) 
		{
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;		// check for cancel before each new load or expand call 
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on to the queue, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
