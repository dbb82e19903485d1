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
 * An IntentService that loads, expands, and saves playlists asynchronously in a
 * background thread.
 */
public class Radio112765_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance; successful load and expand replace
	 * it before their broadcasts go out, and callers read or replace it through the accessors
	 * below.
	 */
	static private Playlist sharedPlaylist = null;
	
	/**
	 * Mirrors the persisted status. Volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because the cancel path in onStartCommand runs on the main thread while
	 * onHandleIntent is still using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Used for naming Intent constants.
	 */
	public static String getPackagePrefix() {
		return "com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.";
	}
	
	/** Name of the SharedPreferences holding the status of this IntentService. */
	private static final String PREFS_NAME = "com.ixlevan.usaeasylistening.Radio112765.PlaylistManager";
	/** Key of the stored status within the SharedPreferences. */
	private static final String PREF_STATUS = "STATUS";
	
	/** Action to load a playlist. Parameters: Playlist file name only (not playlistId) */
	static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
	/** Maximum age that the playlist may be before it is deemed stale. milliseconds. */
	static final String EXTRA_MAX_AGE = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST = getPackagePrefix() + "action.CANCEL";
	
	// *************************************************
	// The following are only broadcasted through the
	// LocalBroadcastManager.
	// *************************************************
	/** Playlist broadcast after a successful load. */
	static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	/** Playlist cache is stale or could not be loaded. */
	static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	
	// These extras are associated to the above constants
	/** Extra (string) to be sent with both requests and broadcasts */
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra (int) referring to the list of file refs to expand */
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	/** Extra (int) referring to the list of track title refs to expand */
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra (int) referring to the list of track descriptions refs to expand */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra (int) referring to the list of track types to expand */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra (string) containing the file name of the physical file containing the playlist xml */
	static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	/** Extra (single string) containing the SharedPreferences status of this IntentService */
	static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";

	/**
	 * Creates an intent to load a named playlist XML file. Its format is encapsulated 
	 * within the Intent.
	 * 
	 * @param context	Any Context.
	 * @param xmlFile	Full path on the file system of the XML file containing the playlist to load.
	 * @return			An Intent for calling startService() to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String xmlFile) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio112765_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, xmlFile);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Gets the last known state of the service.
	 * 
	 * @param context	Any Context.
	 * @return PlaylistStatus indicating the service's last known state.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet. Because the value is persisted, it can
		// be left over from an earlier run of the service.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				// Enum.valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	public Radio112765_PlaylistManager() {
		super("Radio112765_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before the file name is checked, so status queries already see LOADING while
				// the request is handled.
				setStatus(PlaylistStatus.LOADING);
				final String xmlFile = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (xmlFile == null || "".equals(xmlFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(xmlFile, maxAge);
				// Cancellation wins over a loaded playlist. Any of the three cancel signals
				// discards the result and reports CANCELLED_LOADING.
				if (cancelled || (worker != null && worker.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(xmlFile, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, xmlFile);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. If the loader reported failure, it is ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, xmlFile);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once, so a later setSharedPlaylist cannot change the template partway
				// through the expansion.
				final Playlist template = sharedPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = template.id;
				// Get expansion lists
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String xmlFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty file name. A null name reaches
				// savePlaylist, which rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(xmlFile)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so a cancel request or onDestroy can stop it.
						expander = new Playlist.PlaylistExpander(template.id, template.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The local copy keeps configuration and expansion on one instance,
							// even if the field is reassigned.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.category = template.category;
							currentExpander.author = template.author;
							currentExpander.description = template.description;
							currentExpander.imageUrl = template.imageUrl;
							result = currentExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel that arrived during expansion discards any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the template, not about the expanded result.
					AudioService.onPlaylistExpanded(template);
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
						// or ERROR_SAVING.
						savePlaylist(result, xmlFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever shared playlist is current when this intent is handled.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IOException. Cancel
	 * leaves the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String xmlFile, long maxAge) {
		Playlist result = null;
		worker = new Playlist.PlaylistLoader();
		
		if (worker != null) {
			try {
				final long startRead = System.currentTimeMillis();
				worker.load(this, xmlFile);
				if (worker.isCancelled() || worker.hasFailed()) {
					if (worker.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Age is measured from when the read started. For example, with maxAge 86400000
				// and a timestamp 25 hours earlier, the age is 90000000, which is stale. A
				// negative age (a timestamp in the future) also counts as stale.
				long playlistLifetime = startRead - worker.timestamp;
				if (maxAge > 0 && (playlistLifetime < 0 || playlistLifetime > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = worker.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only a fresh, complete load notifies AudioService.
				AudioService.onPlaylistLoaded(result);
				return result;
			
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String xmlFile) {
		if (playlist == null || xmlFile == null || "".equals(xmlFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in worker. onDestroy does not cancel the worker while the status is SAVING.
		worker = new Playlist.PlaylistLoader(playlist);
		
		if (worker != null) {
			try {
				worker.save(this, xmlFile);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, xmlFile);
				broadcaster.sendBroadcast(broadcast);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(xmlFile, null);
	}
	
	/**
	 * The field is updated first so broadcasts built afterwards carry it. commit writes
	 * synchronously, so getStoredStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which operation failed and how.
	 */
	private void broadcastError(String xmlFile, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (xmlFile != null) {
			broadcast.putExtra(EXTRA_FILENAME, xmlFile);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so an in-progress write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && worker != null && (worker.isPending() || (worker.isRunning()))) {
			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (worker != null) {
					worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
