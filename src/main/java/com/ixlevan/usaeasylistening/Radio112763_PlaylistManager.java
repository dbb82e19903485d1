/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND rebuilds the current playlist from string-array resources, and ACTION_SAVE writes
 * the current playlist to a file. Each step's status is written to shared preferences by
 * setStatus, so other components can poll it through readStatus and the is... helpers, while
 * results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist is kept in a static field that outlives a single service instance, so a
 * later EXPAND or SAVE intent works on what the last LOAD or EXPAND produced. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks after each
 * step.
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

public class Radio112763_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.";
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Results and errors are sent through LocalBroadcastManager under these actions, each message
	 * with CATEGORY_DEFAULT added.
	 */
	public static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file holding the persisted status under the STATUS key; setStatus writes it and
	 * readStatus reads it.
	 */
	public static final String SHARED_PREFERENCES_NAME =
			"com.ixlevan.usaeasylistening.Radio112763.PlaylistManager";
	public static final String SHARED_PREFERENCES_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist survives between service instances within the process; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio112763_PlaylistManager() {
		super("Radio112763_PlaylistManager");
	}
	
	/**
	 * Callers use this for a LOAD that accepts any existing file; loadPlaylist turns its age test
	 * off when the max age is 0.
	 */
	static Intent createLoadIntent(Context store, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, store, 
			Radio112763_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Specifying max age of 0 means the following: If playlist file
		// already exists, load file regardless of how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Intents arrive one at a time on the worker thread, so a LOAD, EXPAND and SAVE queued in that
	 * order run in that order, and each sees the current playlist left by the one before.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is not attempted and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel flag or a cancelled loader means a cancel arrived during the
					// load; the expander check also covers one left from an earlier EXPAND in the
					// same service instance.
					boolean isInterrupted =
						(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()));
					if (isInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// a receiver that calls getCurrentPlaylist already gets the new
								// one.
								setCurrentPlaylist(playlist);
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
								broadcastManager.sendBroadcast(message);
							}
						}
						else {
							// loadPlaylist returned null without a cancel, so the status it set,
							// such as NOT_FOUND or STALE, goes out as EXTRA_STATUS.
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(message);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource arrays for full playlist with all tracks:
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and an explicit true extra; savePlaylist
					// also checks for a null filename and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began stops here, reporting
					// CANCELLED_EXPANDING with the playlist id.
					if (this.cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						// Expand the playlist.
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is stored in the field before expanding so
								// onStartCommand and onDestroy can cancel it mid-run. The four
								// arrays are read by resource id, and an id left at the default 0
								// makes getStringArray throw Resources.NotFoundException. Metadata
								// the arrays do not carry is copied from the current playlist.
								this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expandedPlaylist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();
								}
							}
						}
					}
					// Only the expander's own cancel state is checked here; a cancel during
					// expansion calls expander.cancel, which leads into this branch.
					boolean isInterrupted = (expander != null && expander.isCancelled());
					if (isInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist becomes the expanded one before the
								// broadcast and before any save, which writes expandedPlaylist
								// itself.
								setCurrentPlaylist(expandedPlaylist);
								message.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
								broadcastManager.sendBroadcast(message);
							}
							// Although expanded playlist, don't overwrite
							// file unless requested to save.
							if (saveAfterExpanding == true) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD or EXPAND last stored; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. The intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader set in savePlaylist, so it is not
		// marked cancelled and the write can go on; otherwise a loader still pending or running is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null &&
					(this.loader.isPending() || this.loader.isRunning())) {
				// Cancel any load operation in progress.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			// Cancel any expand operation in progress.
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the parsed playlist only when the file was read, not cancelled, and fresh enough;
	 * otherwise it returns null, after setting NOT_FOUND, STALE or ERROR_LOADING where one
	 * applies.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist m3UPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the file's age is measured from the start
				// of the load.
				final long loaded_lastRead = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// then user requested cancel, or the file could not be read
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Treat the file as stale if older than maxAgeMillis.
					long ageOfFile = loaded_lastRead - loader.timestamp;
					// A max age of 0 or less disables the test. With the one-day default of
					// 86400000 ms, a file stamped two days earlier gives an age of 172800000,
					// above the limit, so it is STALE; a timestamp in the future gives a negative
					// age and is also STALE.
					if (maxAgeMillis > 0 && 
							(ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						m3UPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the fresh playlist here, before the caller
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(m3UPlaylist);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return m3UPlaylist;
	}

	/**
	 * Reads the current playlist status from the shared preferences.
	 * @return If the status can be determined, one of the values is
	 * returned of {@link PlaylistStatus}. If the status is unknown,
	 * the value {@link PlaylistStatus#UNKNOWN} is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The stored value must be a PlaylistStatus name, since valueOf throws
		// IllegalArgumentException for anything else; when no entry is stored, UNKNOWN is
		// returned.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(
				SHARED_PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREFERENCES_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets the current status and saves it in shared preferences.
	 */
	private void setStatus(PlaylistStatus receivedStatus) {
		// The in-memory copy feeds EXTRA_STATUS in broadcasts; the stored copy is what readStatus
		// sees in other components.
		this.status = receivedStatus;
		SharedPreferences prefs = getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, receivedStatus.name());
				// commit writes synchronously, so the new status is persisted before the next step
				// or broadcast runs.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts whatever error information is available.
	 * Those fields that are not available should be set to null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS carries the current status, which lets receivers tell a cancel from a
		// failure, since both use this one action.
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	/**
	 * Needs a playlist and a non-empty filename. A missing argument or an IOException falls
	 * through to ERROR_SAVING and an error broadcast, while success returns early after SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			String resolvedFilename = filename;
			// Replaces the loader field with one built from the playlist, which is why onDestroy
			// leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, resolvedFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_SAVED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, resolvedFilename);
				broadcastManager.sendBroadcast(message);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These read the persisted status, so they reflect the last setStatus call and work from
	 * components outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper store) {
		PlaylistStatus status = readStatus(store);
		return (status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper store) {
		PlaylistStatus status = readStatus(store);
		return (status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper store) {
		return readStatus(store) == PlaylistStatus.EXPANDING;
	}
}
