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
 * This service manages a current playlist and, optionally, playlist persistence
 * (load and save functionality) and playlist expansion.
 */
public class Radio112760_PlaylistManager extends IntentService {
	
	/**
	 * This one string names the shared-preferences file holding the status and is also the prefix
	 * of every action and broadcast name.
	 */
	static final String PLAYLIST_MANAGER_TAG = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager";
	static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	static final String PLAYLIST_LOAD_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.LOAD";
	static final String PLAYLIST_EXPAND_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_SAVE_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.SAVE";
	static final String PLAYLIST_MANAGER_CANCEL_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.CANCEL";
	
	static final String PLAYLIST_SAVED_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_ERROR_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.ERROR";
	static final String PLAYLIST_LOADED_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_ACTION = "com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static final String FILENAME_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86400000 ms is 24 h (24 * 60 * 60 * 1000). It is used only when a load intent carries no
	 * MAX_AGE_MILLISECS_EXTRA.
	 */
	static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader; // need for cancellation on service destroy
	private volatile Playlist.PlaylistExpander playlistExpander; // need for cancellation on service destroy
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared by every caller in
	 * the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an intent for loading a playlist from a specified filename.
	 * @param context Context (e.g., Activity) from which intent is to be generated
	 * @param filename Filename from which to load the playlist
	 * @return Created intent, w/ action = PLAYLIST_LOAD_ACTION, extra = FILENAME_EXTRA and
	 * 	no maximum age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context, 
				Radio112760_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist() compares ages only
		// when the max age is > 0.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Gets the service's current status as persisted in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read back from preferences, not from a live instance, so static callers
		// can query it while the service is not running.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			// Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Returns the prefix in the names of the actions that this service accepts.
	 * @return Prefix in action names
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_TAG + ".";
	}

	/**
	 * Sets the current playlist in use by the application.
	 * @param playlist New current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Constructor.
	 */
	@SuppressWarnings("unused")
	public Radio112760_PlaylistManager() {
		// Names the single worker thread; IntentService handles queued intents one at a time on
		// it.
		super("Radio112760_PlaylistManager");
	}

	/**
	 * Saves a given playlist to the device's persistent memory.
	 * @param playlist Playlist to be saved
	 * @param filename Filename to be used in persisting the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy() leaves this loader
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}	
	}

	/**
	 * Sets status of service.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, so a broadcastError() that follows reports
		// this value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
				// commit() writes synchronously, so getStatus() in another component sees the new
				// value once this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message about an operation.
	 * @param filename Name of file used in operation
	 * @param playlistId ID of the playlist involved in the operation
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call setStatus() before this.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Gives the current playlist in use by the application.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Populates and returns a Playlist object from a saved playlist file.
	 * @param filename Filename to be used in loading the playlist
	 * @param ageMillisecs Maximum allowed age (in milliseconds) of the saved playlist. If 
	 * ageMillisecs > 0 and the saved playlist's age is < 0 or > ageMillisecs then the 
	 * playlist will be considered stale.
	 * @return Populated Playlist object or null if the playlist is stale, could not be
	 * loaded or loading has been canceled
	 */
	private Playlist loadPlaylist(String filename, long ageMillisecs) {
		Playlist loadedPlaylist = null;
		PlaylistStatus errStatus;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open(). Age = now - saved timestamp. Example: with a
				// max of 86400000 and a file saved 90000000 ms ago, the age exceeds the max and
				// the playlist is STALE. A timestamp in the future gives a negative age, which
				// also counts as stale.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed open returns null. A cancelled one leaves the status as the
				// caller set it (LOADING); a failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist; // null
				}
				final long ageMillisecs2 = nowMillisecs - playlistLoader.timestamp;
				if (ageMillisecs > 0 &&
						(ageMillisecs2 < 0 || ageMillisecs2 > ageMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					loadedPlaylist = null;
				} else {
					loadedPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errStatus);
			}			
		}
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any ongoing playlist loading or playlist expanding operation.
	 */
	@Override
	public void onDestroy() {
		// if we're in the middle of saving a playlist we want to finish that
		// task, and not interrupt it, otherwise we'll cancel any load operation
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Only the state field is set. The loader is expected to notice it and stop.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// get intent extras
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = 
						intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist from a file
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation can come from the flag set in onStartCommand() or from either
					// worker. Any of them turns the result into CANCELLED_LOADING.
					if (!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						 (playlistExpander == null || !playlistExpander.isCancelled()) ) {
						if (loadedPlaylist == null) {
							// we were unable to load the playlist -- broadcast a report
							// about that
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load that was
								// not cancelled.
								Radio112760_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// expand the current playlist
				Playlist origPlaylist = Radio112760_PlaylistManager.currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String origPlaylistId = origPlaylist.id;
					boolean shouldSave = false;
					
					// get intent extras
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, so shouldSave can be true. savePlaylist()
					// then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = 
								intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						expandedPlaylist = null;				
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;				
						} else {
							playlistExpander = 
									new Playlist.PlaylistExpander(origPlaylist.id, 
																  origPlaylist.name);
							if (playlistExpander != null) {
								// get lists of stream URLs, titles, descriptions and types from resources
								final String[] fileUrls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(types_res_id);

								// The original playlist's identifiers are copied onto the expander
								// before expand() runs.
								playlistExpander.description = origPlaylist.description;
								playlistExpander.author = origPlaylist.author;
								playlistExpander.category = origPlaylist.category;
								playlistExpander.imageUrl = origPlaylist.imageUrl;
								expandedPlaylist = 
										playlistExpander.expand(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over any result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, and it is called before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(origPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist() get the expanded list.
							Radio112760_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs synchronously on this worker thread, after the EXPANDED
						// broadcast.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// currentPlaylist may be null here, which makes savePlaylist() report
				// ERROR_SAVING.
				savePlaylist(Radio112760_PlaylistManager.currentPlaylist, filename);
			} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
				// nothing needed here -- handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() gets invoked on the main thread ahead of onHandleIntent() -- if 
		// this is a cancel request then set flags so call to onHandleIntent() and 
		// onDestroy() operate with the correct information
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
				// Nothing shown resets this flag, so every later load or expand on this instance
				// is treated as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() leads to onDestroy(), which also cancels a loader that is still
				// opening or loading.
				stopSelf();
			}
		}

		// The super call queues the intent for onHandleIntent(). For CANCEL that call does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Indicates whether the playlist manager is currently expanding a playlist.
	 * @return true if in the midst of expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus val = getStatus(context);
		return val == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if a load or expand action is being processed. If 
	 * true, don't do anything that would skew or conflict with that action.
	 * @return true If a load or expand action is being processed, 
	 * otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus val = getStatus(context);
		return val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if a save or expand action is being processed. If 
	 * true, don't do anything that would skew or conflict with that action.
	 * @return true If a save or expand action is being processed, 
	 * otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus val = getStatus(context);
		return val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING;
	}
}
