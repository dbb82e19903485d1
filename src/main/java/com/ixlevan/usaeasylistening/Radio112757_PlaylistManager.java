/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome
 * with local broadcasts, and stores a status name in shared preferences that other components read
 * through readStatus and the is* helpers. ACTION_LOAD reads a file with PlaylistLoader and rejects
 * it when it is older than the requested maximum age; a successful result is kept in the static
 * loadedPlaylist when its broadcast is sent. ACTION_EXPAND works only after a playlist has been
 * loaded. It builds a new playlist from four string-array resources with PlaylistExpander and can
 * then save it. ACTION_CANCEL is handled on the main thread in onStartCommand, where it flags the
 * loader and expander that the worker checks once each step returns.
 */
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

public class Radio112757_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
		
	public static final String prefName = "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * A max age of 0 fails the "greater than zero" test in loadPlaylist, so the age check is
     * skipped and the file's playlist is accepted whatever its timestamp.
     */
    public static final long NEVER_LOAD_OLD_PLAYLIST = 0;
    /**
     * 1000*60*60*24 = 86,400,000 ms; onHandleIntent uses it as the max age when a load intent
     * carries no age extra.
     */
    public static final long ONE_DAY = 1000*60*60*24;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
    /**
     * Static so the playlist survives after the service stops. It is replaced by the loaded and
     * expanded broadcast helpers and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
	private LocalBroadcastManager broadcastManager;
	
	public Radio112757_PlaylistManager() {
        super("Radio112757_PlaylistManager");    
    }

    /**
     * Builds an explicit intent for this service with max age 0, so the loaded file is never
     * rejected as stale.
     */
    static Intent createLoadIntent(Context context, String thePlaylistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio112757_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, thePlaylistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, NEVER_LOAD_OLD_PLAYLIST);
    	return loadIntent;
    }
    
    @Override
    public void onCreate() {
	    super.onCreate();
	  	// Created before any intent is handled; every broadcast helper sends through it.
	  	broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null)
	        		loader.state = LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	status = PlaylistStatus.LOADING;
            	setStatus(status);
            	String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
            	// ONE_DAY is used when the extra is absent.
            	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        		
            	// A null filename gives an error broadcast with no filename extra.
            	if (filenameExtra == null || "".equals(filenameExtra)) {
                	status = PlaylistStatus.ERROR_LOADING;
                	setStatus(status);
                	broadcastError(filenameExtra, null);
                	return;
            	}	
            	
        		Playlist newPlaylist = loadPlaylist(filenameExtra, maxAgeMilliseconds);
    	    	// The load runs synchronously, so a cancel that arrived during it is only seen
    	    	// here. Every cancel also flags the expander, which is why it is checked too.
    	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    	    		status = PlaylistStatus.CANCELLED_LOADING;
                	setStatus(status);
    	    		broadcastError(filenameExtra, null);
    	    		return;
    	    	}
    	    	if (newPlaylist != null) {
        	    	broadcastPlaylistLoaded(filenameExtra, newPlaylist);
    	    	}
    	    	else {
    				// A null result leaves status as set by loadPlaylist, for example STALE,
    				// NOT_FOUND or ERROR_LOADING, and that name is sent so receivers can tell why.
    				Intent intentBC = new Intent();
                    // Indicate the requested action.
                    intentBC.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBC.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBC.putExtra(EXTRA_STATUS, status.name());
                    intentBC.putExtra(EXTRA_FILENAME, filenameExtra);
                    // Broadcast playlist load failure
                    broadcastManager.sendBroadcast(intentBC);
    	    	}
        	}
            else if (ACTION_EXPAND.equals(action)) {
            	status = PlaylistStatus.EXPANDING;
            	setStatus(status);
            	Playlist newPlaylist = null;
            	
            	// A local copy keeps a concurrent setLoadedPlaylist from changing the playlist
            	// partway through the expand.
            	Playlist playlist = loadedPlaylist;
            	if (playlist == null) {
                	status = PlaylistStatus.ERROR_EXPANDING;
                	setStatus(status);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	
            	// All four ids must be supplied. 0 is not a valid resource id, and getStringArray
            	// throws Resources.NotFoundException for it.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// "".equals(null) is false, so a null filename with the flag set still enables
            	// saving. savePlaylist then rejects it: it sets ERROR_SAVING and broadcasts an
            	// error after the expanded broadcast.
            	if (!"".equals(filenameExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
            		saveAfterExpanding = true;

            	if (cancelled) {
            		status = PlaylistStatus.CANCELLED_EXPANDING;
                	setStatus(status);
            		broadcastError(null, playlist.id);
            		return;
            	}
            	else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
					    	String[] descriptions = resources.getStringArray(descriptionsResId);
					    	String[] trackTypesStrArray = resources.getStringArray(trackTypesResId);
					    	// Works through a local reference; the source playlist's metadata is
					    	// copied onto the expander before building.
					    	PlaylistExpander currentExpander = expander;
					    	currentExpander.author = playlist.author;
					    	currentExpander.description = playlist.description;
					    	currentExpander.category = playlist.category;
					    	currentExpander.imageUrl = playlist.imageUrl;
							newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypesStrArray)
				    								.build();
						}
					}
				}
    	    	// A cancel during expand only shows once expand and build have returned, so the
    	    	// built result is discarded here.
    	    	if (expander != null && expander.isCancelled()) {
            		status = PlaylistStatus.CANCELLED_EXPANDING;
                	setStatus(status);
            		broadcastError(null, playlistId);
            		return;
    	    	}
            	if (newPlaylist != null) {
                	status = PlaylistStatus.EXPANDED;
                	setStatus(status);
		 	        // AudioService receives the source playlist, while broadcastPlaylistExpanded
		 	        // stores and announces the newly built one.
		 	        AudioService.onPlaylistExpanded(playlist);
            		broadcastPlaylistExpanded(newPlaylist);
            		if (saveAfterExpanding) {
            			savePlaylist(newPlaylist, filenameExtra);
            		}
            	}
            	else {
                	status = PlaylistStatus.ERROR_EXPANDING;
                	setStatus(status);
                	broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	status = PlaylistStatus.SAVING;
            	setStatus(status);
            	// Saves whatever loadedPlaylist holds at this moment; savePlaylist reports
            	// ERROR_SAVING when it is null.
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
	/**
	 * Returns the playlist, or null when the load was cancelled, failed, stale or not found.
	 * status is always set to say which. Example: max age ONE_DAY and a loader timestamp two days
	 * before the start gives diff 172,800,000 > 86,400,000, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String theFile, long theMaxAgeMilliseconds) {
    	Playlist playlist = null;
    	
    	// Assigned to the field before loading so a cancel can flag this loader while load runs.
    	loader = new PlaylistLoader();
    	if (loader == null)
    		return playlist;
    	
    	try {
    		// The start time is taken before load, so the age is measured from the moment of the
    		// request.
    		long millisecondsStart = System.currentTimeMillis();
    		loader.load(this, theFile);
    		
	    	// A cancelled or failed loader returns null; a failed one sets ERROR_LOADING.
	    	if (loader.isCancelled() || loader.hasFailed()) {
	    		if (loader.hasFailed()) {
	    			status = PlaylistStatus.ERROR_LOADING;
	    			setStatus(status);
	    		}
	    			return playlist;
	    	}
	    	
			// If we have an old version of the playlist, don't load it from the file.
			long diffMilliseconds = millisecondsStart - loader.timestamp;
			// A negative diff means a timestamp later than the start, and it is treated as stale
			// like an over-age one.
			if (theMaxAgeMilliseconds > 0 && (diffMilliseconds < 0 || diffMilliseconds > theMaxAgeMilliseconds)) {
		    	status = PlaylistStatus.STALE;
		    	setStatus(status);
		    	return null;
			}
			else {
				playlist = loader.getPlaylist(this);				
		    	status = PlaylistStatus.FRESH;
		    	setStatus(status);			    	    
		        // AudioService is told of the playlist before the caller broadcasts it.
		        AudioService.onPlaylistLoaded(playlist);		    
			}
			
		} catch (FileNotFoundException e) {
	    	// FileNotFoundException is a subclass of IOException, so it must be caught first to be
	    	// reported as NOT_FOUND rather than ERROR_LOADING.
	    	status = PlaylistStatus.NOT_FOUND;
	    	setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
	    	status = PlaylistStatus.ERROR_LOADING;
	    	setStatus(status);
		}
    	
    	return playlist;
    }
    
    /**
     * Replaces the loader field with one wrapping the playlist. While status is SAVING, onDestroy
     * leaves that loader unflagged.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
        	status = PlaylistStatus.ERROR_SAVING;
        	setStatus(status);
    		broadcastError(filename, null);
    		return;    		
    	}
    	
    	status = PlaylistStatus.SAVING;
    	setStatus(status);
    	
    	loader = new PlaylistLoader(playlist);
    	if (loader == null)
    		return;
    	
    	try {
    		loader.save(this, filename);
	    	status = PlaylistStatus.SAVED;
	    	setStatus(status);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
	    	status = PlaylistStatus.ERROR_SAVING;
	    	setStatus(status);
			broadcastError(filename, null);
		}	
    }
    
    /**
     * Updates the field and the preference together. commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences sharedPref = this.getSharedPreferences(
							            		prefName, 
							        		    Context.MODE_PRIVATE);
    	if (sharedPref != null) {
	        SharedPreferences.Editor editor = sharedPref.edit();
	        if (editor != null) {
	       		editor.putString(PREF_STATUS, status.name());
				editor.commit();
	        }
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        // Indicate the requested action.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set status before calling this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
	        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        // Broadcast the error
        broadcastManager.sendBroadcast(intent);	
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
	        // Indicate the requested action.
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Save reference to new Playlist object.
	        loadedPlaylist = newPlaylist;
	        // Store desired filename and new Playlist id.
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        // Broadcast playlist load completion
	        broadcastManager.sendBroadcast(intent);	        
		}
    }
    
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
	        // Indicate the requested action.
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Save reference to new Playlist object.
	        loadedPlaylist = newPlaylist;
	        // Store new playlist id.
	        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        // Broadcast playlist expanded completion
	        broadcastManager.sendBroadcast(intent);
		}
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        // Indicate the requested action.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // Broadcast playlist save completion
        broadcastManager.sendBroadcast(intent);
    }
    
	public static String getPrefix() {
		// Returns the preference name followed by a dot.
		return prefName + ".";
	}

    /**
     * Return the currently loaded playlist held by the
     * PlaylistManager service.
     * 
     * @return playlist the active playlist in use.
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist newPlaylist) {
    	loadedPlaylist = newPlaylist;
    }
        
    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences sharedPref = context.getSharedPreferences(
							            		prefName, 
							        		    Context.MODE_PRIVATE);
    	if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
       		String statusValue = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	theStatus = PlaylistStatus.valueOf(statusValue);
    	}
    	
    	return theStatus;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as saving, as well as loading.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onDestroy() {
        // A loader that is saving is not marked cancelled; an expander is cancelled in every state
        // while it is running or pending.
        if (status != PlaylistStatus.SAVING) {
		    if (loader != null) {
		        if (loader.isRunning() || loader.isPending()) {
		        	loader.state = LoaderState.CANCELLED;
		        }
	 	    }
        }
	    if (expander != null) {
	        if (expander.isRunning() || expander.isPending())
	        	expander.cancel();
		}
	    super.onDestroy();
	}
}
