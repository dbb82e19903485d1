/*
 * An IntentService that loads a playlist file, rebuilds the current playlist from string-array
 * resources, and saves a playlist, reporting each outcome as a local broadcast. IntentService
 * handles intents one at a time in onHandleIntent on its worker thread, while onStartCommand runs
 * on the main thread and handles cancels at once, which is why cancelled, loader, expander and
 * status are volatile. storeStatus records progress in the status field and as the enum name in
 * SharedPreferences, so readStatus and the is... helpers can query it from any context. The static
 * currentPlaylist is shared state: a successful load sets it, an expand reads and replaces it, and
 * a save writes it out.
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

public class Radio112746_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_LOAD		= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE		= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL	= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.CANCEL";
	
	// Extra keys
	private static final String EXTRA_STATUS				= "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME				= "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID			= "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID			= "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS		= "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED		= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS with the stored status name, plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when the caller has one.
	 */
	private static final String BROADCAST_ERROR					= "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 86400 * 1000 = 86,400,000 ms; used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = (long)86400 * (long)1000;	// 24 hours (in milliseconds)
	
	/**
	 * Names the SharedPreferences file that holds STATUS_KEY; getPreferencePrefix returns this
	 * name with a trailing dot.
	 */
	public static final String PREFERENCES_KEY = "com.ixlevan.usaeasylistening.Radio112746.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	
	/**
	 * Set by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread; the shown code only ever sets it to true, so it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save, and kept in a field so onStartCommand and onDestroy can
	 * cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Mirrors the last value passed to storeStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; other code reads and sets it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;	
	
	
	public Radio112746_PlaylistManager()
	{
		super("Radio112746_PlaylistManager");
	}
	
	
	/**
	 * Builds an explicit LOAD intent for this service; pass it to startService, and results arrive
	 * as local broadcasts.
	 */
	static Intent createLoadIntent(Context context, String playlistFile)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112746_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		
		// A maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. A cancel stores
	 * no status, so the LOADING status set by the caller stays in place. hasFailed() stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before load runs, so the time spent loading does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();	
				
				loader.load(this, filename);
			
				if (loader.isCancelled())
				{
					playlist = null;
				}
				else if (loader.hasFailed())
				{
					playlist = null;
					storeStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
					// before currentTime, fileAge exceeds the limit and the result is STALE; a
					// timestamp later than currentTime gives a negative age, which is STALE too.
					long fileAge = currentTime - loader.timestamp;
					
					// If a maximum age is given and the file is too old, consider it stale
					if (maxAgeMillis > 0 && ( fileAge < 0 || fileAge > maxAgeMillis) )
					{	
						playlist = null;
						storeStatus(PlaylistStatus.STALE);
						return playlist;
					}				
					else
					{
						playlist = loader.getPlaylist(this);
						storeStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is caught before its parent IOException and maps to
				// NOT_FOUND, so PLAYLIST_NOT_LOADED receivers can tell a missing file from a read
				// error by EXTRA_STATUS.
				playlist = null;
				storeStatus(PlaylistStatus.NOT_FOUND);
				return playlist;	
			}			
			catch (IOException ex)
			{
				playlist = null;
				ex.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;				
			}
		}
		
		return playlist;
	}
	
	
	public static String getPreferencePrefix()
	{
		return PREFERENCES_KEY + ".";
	}

	
	/**
	 * commit() writes synchronously, so the new status is on disk before this returns and
	 * readStatus from another context sees it.
	 */
	private void storeStatus(PlaylistStatus status)
	{
		this.status = status;		
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}	
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{	
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * True for the whole time between storeStatus(LOADING) or storeStatus(EXPANDING) and the next
	 * status onHandleIntent stores.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Reads the status field, so callers must store the final status before calling this; every
	 * call site does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}	
		
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is doing the save and is left alone; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			// If the loader wasn't created or is null, there's nothing to stop
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored first so isLoadingOrExpanding is true for the whole load, including the
				// empty-filename error path.
				storeStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				
				if (filename == null || "".equals(filename))
				{
					storeStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
		        // A cancel can arrive during the load, so this check runs after it and overwrites
		        // whatever status loadPlaylist stored with CANCELLED_LOADING.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		        {
		        	storeStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        	return;
		        }
		        
		        if (playlist != null)
		        {
		        	// Send a broadcast to notify any listening receivers
		        	if (playlist != null)
		        	{
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		currentPlaylist = playlist;
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(broadcastIntent);
		        	}         	
		        }
		        else
		        {
		        	// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
		        	// ERROR_LOADING.
		        	Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		        }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				storeStatus(PlaylistStatus.EXPANDING);
				
				if (currentPlaylist == null)
				{
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The original id is saved so the error broadcasts below can name it even after
				// currentPlaylist is replaced.
				Playlist basicPlaylist = currentPlaylist;
				
				String originalPlaylistId = basicPlaylist.id;
			
				// Each id defaults to 0 when the extra is missing; Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers must supply all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename with the flag set passes this test, because only "" is
				// excluded; savePlaylist then rejects it with ERROR_SAVING.
				boolean savePlaylistAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
				Playlist expandedPlaylist = null;	
				
				if (cancelled)
				{
					expandedPlaylist = null;
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				}
				else
				{	
					if (basicPlaylist != null)
					{
						Resources resources = getResources();
						if (resources == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The constructor takes only id and name, so the other metadata is
								// copied from the basic playlist before expand runs.
								expander.description = basicPlaylist.description;
								expander.shuffleMode = basicPlaylist.shuffleMode;
								expander.repeatMode = basicPlaylist.repeatMode;
								expander.author = basicPlaylist.author;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}	
						}				
					}
				}

				// A cancel is checked before the result, so a cancel that arrives during expand
				// wins over a playlist that was already built.
				if (expander != null && expander.isCancelled())
				{
					expandedPlaylist = null;
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;	
				}				
				else if (expandedPlaylist != null)
				{
					storeStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the pre-expansion playlist, and this happens before
					// currentPlaylist is replaced with the expanded one.
					AudioService.onPlaylistExpanded(basicPlaylist);
					
					// Send a broadcast to notify any listening receivers
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
		           	}				
					
					if (savePlaylistAfterExpanding)
					{	
						// savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}	
				else
				{	
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Stored before the save starts so onDestroy leaves the loader running;
				// savePlaylist stores SAVING again once its checks pass.
				storeStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Writes the playlist through a PlaylistLoader built around it. The final status is SAVED plus
	 * a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast on a null playlist, a
	 * null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else
		{
			storeStatus(PlaylistStatus.SAVING);

			// The loader is kept in the field so a cancel from onStartCommand can reach the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{	
				loader.save(this, filename);
				storeStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcastIntent);
	    		
	    		return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
}
