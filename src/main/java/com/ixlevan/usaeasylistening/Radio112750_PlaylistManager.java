/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * stage as a PlaylistStatus both in a field and in private shared preferences, and reporting
 * outcomes through local broadcasts. onHandleIntent dispatches on the intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from string-array resources named by ids in
 * the extras, and SAVE writes the current playlist through savePlaylist. The playlist that was
 * loaded or expanded is held in a static field that other components reach through
 * getCurrentPlaylist and setCurrentPlaylist. Cancel requests are caught in onStartCommand so they
 * can flag the loader or expander while a job is still running. Static helpers read the persisted
 * status so callers can check progress without a service instance.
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

public class Radio112750_PlaylistManager extends IntentService
{
	// Broadcast actions:
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_PREFIX = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.";
	/**
	 * Exposes the prefix that every action constant below is built from.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader of the current load or save, replaced on each one; onStartCommand and onDestroy
	 * set its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ACTION_CANCEL sets this, and nothing resets it, so once set it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name.
	 */
	static final String PREFS = "com.ixlevan.usaeasylistening.Radio112750.PlaylistManager";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; without the extra,
	 * onHandleIntent uses a one-day limit.
	 */
	static Intent createLoadIntent(Context ctx, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio112750_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	
    public Radio112750_PlaylistManager()
    {
        super("Radio112750_PlaylistManager");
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
		// A save also runs through playlistFile, so the loader is left alone while saving and the
		// write is not cut off.
		if (status != PlaylistStatus.SAVING) 		
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) 
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel(); 
			
    	super.onDestroy();
    }

	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	
	/**
	 * Updates the field first, then persists the name; commit writes synchronously, so it has
	 * finished when this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes queued
	 * intents one at a time; handling cancel here lets it reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// The cancel intent is still passed to super below and queued; onHandleIntent
				// ignores it.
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
            	// LOADING is recorded before the filename is checked, so an empty name goes
            	// LOADING then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
               
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                    // Any of three flags counts as cancelled, including an expander left over from
                    // an earlier expand in this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                    }
                
    			    if (playlist != null)
    			    {
    				    if (playlist != null)
    	    		    {
    	        		    // Notify all listeners that a playlist was loaded. 
    	        		    Intent broadcastIntent = new Intent();
    	        		    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	        		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	        		    // Stored before broadcasting so a receiver that calls
    	        		    // getCurrentPlaylist gets this playlist.
    	        		    Radio112750_PlaylistManager.setCurrentPlaylist(playlist);
    	        		    broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
    	        		    broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	        		    broadcastManager.sendBroadcast(broadcastIntent);
    	    		    }
    	    	    }
            	    else
        		    {
            		    // Notify all listeners that a playlist was not loaded. 
            		    Intent broadcastIntent = new Intent();
            		    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
            		    // is still LOADING when the loader reported cancellation without
            		    // throwing.
            		    broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
            		    broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
            		    broadcastManager.sendBroadcast(broadcastIntent);
        		    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {            	
            	// Expansion starts from whatever currentPlaylist holds, normally set by an earlier
            	// LOAD.
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = Radio112750_PlaylistManager.currentPlaylist;
            	if (playlist != null)
            	{
                	final String playlistId = playlist.id;

	               	// Each id must name a string-array resource; getStringArray throws
	               	// Resources.NotFoundException for an id that does not exist.
	               	int resid = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
	               	String files[] = null; 
	            	
	    			int tresid = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			String titles[] = null; 
	    			
	    			int dresid = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			String descriptions[] = null; 

	    			int ttresid = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String trackTypes[] = null; 
	    			
	            	String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
	            	// A null filename passes this test, since "" does not equal null, so save can
	            	// be true; savePlaylist then rejects the null name and reports ERROR_SAVING.
	            	boolean save = !"".equals(filename) ? intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
	            		
	            	Playlist expanded;
	            	Resources r = null;
	    	       	// Checked once before any work starts; cancels that arrive later are seen
	    	       	// through expander.isCancelled.
	    	       	if (cancelled)
	    	       	{
	    	       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	       		broadcastError(null, playlist.id);
	    	       		expanded = null;
	    	       		return;
	    	       	}
	    	       	else if (playlist !=  null)
	    	       		if ((r = getResources()) != null)
	            		{
	    					// Kept in the field rather than a local so onStartCommand and
	    					// onDestroy can cancel it mid-expansion.
	    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    					if (expander != null)
	    					{
   								files = r.getStringArray(resid); 
   								titles = r.getStringArray(tresid); 
   								descriptions = r.getStringArray(dresid); 
   								trackTypes = r.getStringArray(ttresid); 

	    					   	expander.imageUrl = playlist.imageUrl;
	    				       	expander.author = playlist.author; 
	    				       	expander.description = playlist.description;
	    				       	expander.category = playlist.category;
	    				       	
	    	    				// The four arrays go to expand, and build produces the new
	    	    				// Playlist; the header fields are copied from the source playlist
	    	    				// just above.
	    	    				expanded = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    					else
	    						expanded = null;
 	            		}
	    	       		else
							expanded = null;
	    	       	else 
						expanded = null;
                	
                	// Check to see if expanding was cancelled.
	    	       	if (expander != null && expander.isCancelled())
            		{
	        			// Checked before the null test on expanded, so a cancelled run reports
	        			// CANCELLED_EXPANDING even if a playlist was built.
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
            		}
            		
	                if (expanded != null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	    				// Receives the playlist as it was before expansion; the expanded one
	    				// replaces it in currentPlaylist below.
	    				AudioService.onPlaylistExpanded(playlist); 
	    				
	    	    		if (expanded != null)
	    	    		{
	    	        		// Notify all listeners that a playlist was expanded. 
	    	        		Intent broadcastIntent = new Intent();
	    	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    	        		// Set before the broadcast, as in the load path, so listeners read the
	    	        		// expanded playlist.
	    	        		Radio112750_PlaylistManager.setCurrentPlaylist(expanded);
	    	        		broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	    	        		broadcastManager.sendBroadcast(broadcastIntent);
	    	    		}

	    	    		// Save the playlist if required.
	    	    		if (save)
	            			savePlaylist(expanded, filename);
	        		}
	            	else
	            	{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	            	}
            	}
	            else
	            {
					// No current playlist to expand, so neither a filename nor a playlist id goes
					// into the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	            }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	// With no current playlist or an empty filename, savePlaylist ends in ERROR_SAVING
            	// and an error broadcast.
            	setStatus(PlaylistStatus.SAVING);

            	Playlist playlist = Radio112750_PlaylistManager.currentPlaylist;
               	String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
               	savePlaylist(playlist, filename);
            } 
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    
    
    /**
     * Returns null unless the file loaded and was fresh enough. The cancelled branch leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Stays null on every path except the fresh-load branch.
    	Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null)
    	{
    	   	try 
        	{
            	// Taken before loading, so the age is measured from when the request began.
            	long timestamp = System.currentTimeMillis();
    
    			playlistFile.load(this, filename);
    			// Status is left at LOADING here, which the caller then reports in the not-loaded
    			// broadcast.
    			if (playlistFile.isCancelled()) // Cancelled
    			{
    				
    			}
    			else if (playlistFile.hasFailed()) // Error
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				
    			}
    			else
    			{
                	// Example: now 100,000,000 and file timestamp 10,000,000 give age 90,000,000,
                	// above 86,400,000, so STALE; a file stamped in the future gives a negative
                	// age and is also STALE.
                	long age = timestamp - playlistFile.timestamp;
                	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
                		setStatus(PlaylistStatus.STALE);
                		playlist = null;
					}
                	else
                	{
                		playlist = playlistFile.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told of the load here, before onHandleIntent stores and
                		// broadcasts the playlist.
                		AudioService.onPlaylistLoaded(playlist);
                	}
    			}
        	}
            catch(FileNotFoundException e)
        	{
            	// FileNotFoundException is an IOException subclass, so it must be caught before
            	// the general case to map to NOT_FOUND.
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
	 * Invalid input and write failures share one exit: ERROR_SAVING plus an error broadcast naming
	 * the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from loading; onDestroy skips cancelling it while status is
			// SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the shared failure steps below.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
    /**
     * The status extra carries the current status name, so receivers can tell which stage failed;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
   		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    

    
    
	/**
	 * May return null when nothing has been loaded in this process or a caller cleared it.
	 */
	static Playlist getCurrentPlaylist() 
	{ 
		return Radio112750_PlaylistManager.currentPlaylist; 
	}

	
	/**
	 * Also used by onHandleIntent after each successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{ 
		Radio112750_PlaylistManager.currentPlaylist = playlist; 
	}

	
	/**
	 * Reads the persisted status, not the field, so it works without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * True only for LOADING or EXPANDING as last persisted; any other value, including UNKNOWN,
	 * gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Same persisted read; SAVING is set by both the SAVE action and savePlaylist after an expand.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
