/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The static current playlist links the steps:
 * a successful load sets it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes whatever it holds. Every step writes its status to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding helpers can read progress from any component. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can flag the loader or
 * expander while the worker is still busy.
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

public class Radio112743_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this prefix is also the name of the SharedPreferences file
	 * that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.usaeasylistening.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Used only when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, or
	 * one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Zero turns off the age check in loadPlaylist, because that check runs only when the max age
	 * is greater than 0.
	 */
	private static final long NO_MAX_AGE_MILLISECS = 0;
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set to true only in onStartCommand, and checked by the LOAD and EXPAND handlers after their
	 * work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be used by later EXPAND and
	 * SAVE requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio112743_PlaylistManager() {
		super(Radio112743_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The max age is set to zero, so a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create an explicit Intent using PlaylistManager.class as the target.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Returns null on cancel, loader error, stale file or I/O failure. Only the loader error,
	 * stale and I/O cases record a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus error = null;
		// A fresh loader is stored in the field before loading, so a cancel arriving meanwhile
		// reaches this load.
		storage = new Playlist.PlaylistLoader();
		if (null != storage) {
			try {
				long startTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					playlist = null;
					if (storage.hasFailed()) {
						error = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// The age is measured from the moment loading started.
					long elapsedTime = startTime - storage.timestamp;
					if (maxAgeMillis > 0L && (elapsedTime < 0L || elapsedTime > maxAgeMillis)) {
						playlist = null;
						error = PlaylistStatus.STALE;
					} else {
						playlist = storage.getPlaylist(this);
						// Status becomes FRESH before AudioService is told about the loaded
						// playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be told apart
				// here to report NOT_FOUND instead of ERROR_LOADING.
				if (e instanceof FileNotFoundException) {
					error = PlaylistStatus.NOT_FOUND;
				} else {
					error = PlaylistStatus.ERROR_LOADING;
					e.printStackTrace();
				}
			}
			if (null != error) {
				setStatus(error);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a running service; UNKNOWN is
	 * returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains(STATUS)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not the name of
			// a constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, defaultStatus.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING; a successful write returns early after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (null == storage) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid input and when the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated and the name is committed synchronously, so getStatus callers see the
	 * new value once this returns; the blocking commit runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(Radio112743_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio112743_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Radio112743_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = Radio112743_PlaylistManager.getStatus(context);
		// EXPANDING also counts as saving, because an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled unless a save is in progress, so a save that is already
		// writing is left to finish.
		if (status != PlaylistStatus.SAVING && ((null != storage) && (storage.isPending() || storage.isRunning()))) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default; a zero from createLoadIntent turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// This check also covers a cancelled load, for which loadPlaylist returns null
				// without recording a status.
				if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					if (null != playlist) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(Radio112743_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is NOT_FOUND, STALE or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(notLoadedIntent);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist input = getCurrentPlaylist();
				if (null != input) {
					// The id is taken before expansion so that error broadcasts can name the input
					// playlist.
					String unexpandedPlaylistId = input.id;
					Playlist output = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not
					// empty; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					} else if (null != input) {
						Resources resources = getResources();
						if (null != resources) {
							// The expander is built from the input's id and name and copies its
							// description, category, image URL and author; expand then combines
							// the four resource string arrays, and build produces the output
							// playlist.
							expander = new Playlist.PlaylistExpander(input.id, input.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = input.description;
								expander.category = input.category;
								expander.imageUrl = input.imageUrl;
								expander.author = input.author;
								output = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported even
					// when build produced output.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					} else if (null != output) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the input playlist, before the output replaces it
						// as the current one.
						AudioService.onPlaylistExpanded(input);
						if (null != output) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, SAVE requests and getCurrentPlaylist use the expanded
							// playlist.
							setCurrentPlaylist(output);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							savePlaylist(output, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; if nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing is left to do here, because onStartCommand already acted on the cancel
				// when it arrived.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != storage) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
