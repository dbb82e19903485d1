/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. The current playlist is kept in a static field that all three steps share. A load reads
 * a cached file through a PlaylistLoader and publishes it only if it is fresh enough. An expand
 * builds a new playlist from four string-array resources and can save it straight away; a save
 * writes the current playlist back out through a loader. Each step records its PlaylistStatus in a
 * volatile field and in private shared preferences, which the static query methods read, and
 * announces its outcome as a local broadcast; cancel requests are caught in onStartCommand because
 * the worker thread is busy.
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

/**
 * Loads, expands and saves a Playlist in the background, reporting the outcome through
 * local broadcasts and a persisted status.
 */
public class Radio112738_PlaylistManager extends IntentService {
	
	/**
	 * Last status set; read by the broadcasts and by onDestroy. It is volatile because
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread; nothing in this class sets it back to false for
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander now in use, kept so a cancel from the main thread can reach them;
	 * loader is replaced by every load and every save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.ixlevan.usaeasylistening.PlaylistManager.";
	protected static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	protected static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	protected static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	protected static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + 
		"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + 
		"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + 
		"broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + 
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use EXTRA_PREFIX, while actions and broadcasts use getActionPrefix().
	 */
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + 
		"extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + 
		"extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + 
		"extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + 
		"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + 
		"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + 
		"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + 
		"extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences file and key that setStatus writes and getStatus reads.
	 */
	private static final String STATUS_PREFS = "com.ixlevan.usaeasylistening.Radio112738.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Shared across service instances and with callers; replaced by a successful load or expand,
	 * and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 turns off the freshness check, because loadPlaylist treats any value of 0 or
	 * less as always fresh.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, packageContext, 
			Radio112738_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

    public Radio112738_PlaylistManager() {
        super("Radio112738_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Gets data from the incoming Intent
    	if(null != intent) {
    		String action = intent.getAction();
    		if(LOAD_ACTION.equals(action)) {
    			// Load a cached playlist.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(FILENAME_EXTRA);
    			// Without the extra the limit is 86400000 ms, one day; intents from
    			// createLoadIntent always carry 0.
    			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
    				86400000L);
    			// A null or empty filename skips loading and reports ERROR_LOADING.
    			if(null != filename && ! "".equals(filename)) {
    				// This local variable shadows the static field, which changes only through
    				// setLoadedPlaylist on success.
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
    				// A cancel through any of the three flags wins even when a playlist came back,
    				// so nothing is published.
    				if(! cancelled && 
    					(loader == null || ! loader.isCancelled()) && 
    					(expander == null || ! expander.isCancelled())) {
    					if(null != loadedPlaylist) {
    	    				// Playlist loaded.
							if(null != loadedPlaylist) {
								// Broadcast that we were successful.
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can read it through
								// getLoadedPlaylist; the status is already FRESH at this point.
								setLoadedPlaylist(loadedPlaylist);
								localIntent.putExtra(FILENAME_EXTRA, filename);
								localIntent.putExtra(PLAYLIST_ID_EXTRA, 
									loadedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
    					} else {
    						// Playlist not loaded.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is the one loadPlaylist set (STALE, NOT_FOUND,
							// ERROR_LOADING). It stays LOADING when the loader was cancelled.
							localIntent.putExtra(STATUS_EXTRA, status.name());
							localIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(localIntent);
    					}
    				} else {
    					// The user has already issued the cancel signal.
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if(EXPAND_ACTION.equals(action)) {
    			// Expand the loaded playlist.
    			setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getLoadedPlaylist();
				String parentId = null;
				if(null != playlistToExpand) {
					parentId = playlistToExpand.id;
					// Get the resource ids of the arrays used to expand the playlist.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					Playlist expandedPlaylist = null;
					// An empty filename turns saving off; a null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if(! cancelled) {
						if(null != playlistToExpand) {
							Resources resources = getResources();
							if(null != resources) {
								// Construct the expander.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
									playlistToExpand.name);
								if(null != expander) {
									// Get string arrays to be used in expanding the tracks for
									// the current playlist.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Reads the volatile field once so the rest of the set-up uses
									// a single instance.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.author = playlistToExpand.author;
									currentExpander.category = playlistToExpand.category;
									currentExpander.description = playlistToExpand.description;
									currentExpander.source = playlistToExpand.source;
									// Expand the playlist's tracks.
									expandedPlaylist = currentExpander.expand(files, titles, 
										descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// The user has already issued the cancel signal.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// playlistToExpand is non-null here, because the enclosing branch checked
						// it.
						broadcastError(null, playlistToExpand.id);
						return;
					}
					// Checked after expanding, so a cancel that arrives during expand throws away
					// even a finished result.
					if(null != expander && expander.isCancelled()) {
						// The user has already issued the cancel signal.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else {
						if(null != expandedPlaylist) {
	    					// Playlist expanded.
	    					setStatus(PlaylistStatus.EXPANDED);
	    					// AudioService is told about the playlist before expansion, not the
	    					// expanded one.
	    					AudioService.onPlaylistExpanded(playlistToExpand);
							if(null != expandedPlaylist) {
								// Broadcast that we were successful.
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one, so a later
								// SAVE_ACTION writes the expanded version.
								setLoadedPlaylist(expandedPlaylist);
								localIntent.putExtra(PLAYLIST_ID_EXTRA, 
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							// Runs on this same worker thread: the status goes to SAVING, then to
							// SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								// Save the expanded playlist.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Playlist was not expanded.
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, parentId);
						}
					}
				} else {
					// No playlist was loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		} else if(SAVE_ACTION.equals(action)) {
    			// Save a playlist to the local file system.
    			setStatus(PlaylistStatus.SAVING);
    			// savePlaylist reports ERROR_SAVING when no playlist is loaded or the filename is
    			// null or empty.
    			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
    		} else if(CANCEL_ACTION.equals(action)) {
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, so destroying the service does
		// not cut a save short; a running expander is always cancelled.
		if(status != PlaylistStatus.SAVING && 
			null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Test for the cancel action. Have to do this here since onHandleIntent processes
		// only the first request coming in on the Intent's queue -- it's busy processing
		// the load/expand/save. But we can at least acknowledge that we should stop as soon
		// as we can.
		if(null != intent && CANCEL_ACTION.equals(intent.getAction())) {
    		cancelled = true;
			if(null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != expander) {
				expander.cancel();
			}
	    	stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when it loads, is not cancelled and is fresh enough; otherwise it
	 * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. After a cancel the
	 * status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancel the result stays null and the status is left unchanged; a failure is
				// ERROR_LOADING.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if(! loader.isCancelled()) {
					// The playlist was not cancelled.
					long elapsedTime = startTime - loader.timestamp;
					if(maxAgeMillisecs <= 0 || (elapsedTime >= 0 && 
						elapsedTime <= maxAgeMillisecs)) {
						// We have a fresh playlist.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Can be called from any context, so other components can query the status while the service
	 * runs. It returns UNKNOWN when nothing has been stored; valueOf throws if the stored name is
	 * not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Get persisted status preferences.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Helpers built on getStatus that compare the stored status with one or two values.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus actualStatus = getStatus(context);
		if(null != actualStatus && 
			(actualStatus == PlaylistStatus.LOADING || 
			 actualStatus == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus actualStatus = getStatus(context);
		if(null != actualStatus && actualStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus actualStatus = getStatus(context);
		if(null != actualStatus && 
			(actualStatus == PlaylistStatus.SAVING || 
			 actualStatus == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	/**
	 * A static method rather than a field, so the static action constants declared above can use
	 * it during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio112738_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED, sends the saved
	 * broadcast and returns; every other path falls through to ERROR_SAVING and an error
	 * broadcast. It replaces the loader field, so a cancel during a save reaches this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null != playlist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Prepare to broadcast an Intent to indicate that the playlist was
					// saved.
					Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(STATUS_PREF, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers set it first; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String parentId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Puts the playlist status into the Intent
		localIntent.putExtra(STATUS_EXTRA, status.name());
		if(null != filename) {
			localIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if(null != parentId) {
			localIntent.putExtra(PLAYLIST_ID_EXTRA, parentId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
