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
 * A service that loads and writes playlists.
 */
public class Radio112772_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. It is replaced after a successful load
	 * or expansion, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The {@link Playlist.PlaylistLoader playlist loader} for the operation
	 * currently in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The {@link Playlist.PlaylistExpander playlist expander} for the
	 * operation currently in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Most current user-requested cancel state received from an intent. */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/** The current playlist operation status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio112772_PlaylistManager() {
		super("Radio112772_PlaylistManager");
	}

	/**
	 * Gets the intent for loading the specified playlist using the default
	 * constraints.
	 * 
	 * @param context
	 *            The context creating the intent.
	 * @param fileName
	 *            The name of the playlist file to load.
	 * @return The intent for loading the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// onHandleIntent matches the action by this exact string: the shared prefix plus
		// "action.LOAD".
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112772_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
		// however old it is. If the extra is absent, onHandleIntent uses one day (86400000 ms)
		// instead.
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file, checks its age, then loads it. Records FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING and returns null for everything except FRESH. If the loader is cancelled
	 * after opening, no status is set here.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = null;

			try {
				// Taken before open, so the age is measured from when the request began, not from
				// when opening finished.
				final long startAgeCheckTime = System.currentTimeMillis();

				loader.load(this, fileName);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Example: a file time 1000 ms before the start with maxAgeMillis 86400000
					// gives an age of 1000, so the file is loaded as FRESH.
					final long fileAgeMillis = startAgeCheckTime - loader.timestamp;

					// A non-positive max age skips the check. A negative age, meaning a file time
					// after the start, counts as STALE.
					if ((maxAgeMillis <= 0L) || ((fileAgeMillis >= 0L) && (fileAgeMillis <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;

						// Runs before FRESH is stored and before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status and is not logged.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Null means no outcome was reached, so the LOADING status stored by onHandleIntent is
			// kept.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last known status of the playlist manager.
	 * 
	 * @param context
	 *            A {@link Context context} to use to lookup the status.
	 * @return The last known status of the playlist manager.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus list = PlaylistStatus.UNKNOWN;

		// read the stored status
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		// The preferences file is named after the action prefix without its trailing dot.
		// setStatus writes to the same file. With nothing stored, the result stays UNKNOWN.
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			list = PlaylistStatus.valueOf(statusName);
		}

		return list;
	}

	/**
	 * Gets the prefix for all actions handled by this service.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers append action and broadcast names directly. The preference
		// readers and writers strip it to name their file.
		return "com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.";
	}

	/**
	 * Sets the current playlist to be saved or expanded.
	 * 
	 * @param playlist
	 *            The current playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is visible to static callers even when no service instance is
		// running.
		currentPlaylist = playlist;
	}

	/**
	 * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast. A
	 * null playlist, or a null or empty file name, fails without writing anything.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		PlaylistStatus newStatus = null;

		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			newStatus = PlaylistStatus.ERROR_SAVING;
		} else {
			// Stored before writing so onDestroy leaves the loader alone during the write, and
			// isSavingOrExpanding reports true meanwhile.
			setStatus(PlaylistStatus.SAVING);

			// write the playlist to disk
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					newStatus = PlaylistStatus.SAVED;

					// send a broadcast to let receivers know the playlist has
					// been saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					newStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		}

		if (newStatus != null) {
			setStatus(newStatus);

			// Only failures are broadcast here; a successful save was already broadcast inside the
			// try.
			if (newStatus == PlaylistStatus.ERROR_SAVING) {
				// send a broadcast to let receivers know there is a problem
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Kept in memory for onDestroy and for the STATUS extra, and in preferences for the static
	 * readers. commit writes synchronously, so readers see the value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// save the new status
		final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so setStatus must run before this call. The
	 * filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// notify others of the error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not the in-memory field, so any component can ask.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this service goes through this manager, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// set any in-progress loads or expansions to be cancelled
		if ((status != PlaylistStatus.SAVING)) {
			// A save in progress is left to finish; only a loader that is still opening or loading
			// is marked cancelled.
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Stored before the filename is checked, so an empty name briefly reports LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				// With this default, files older than one day count as stale.
				final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					Intent broadcastIntent = null;
					// Cancellation takes priority over a loaded playlist: the playlist is dropped
					// and CANCELLED_LOADING goes out as an error. The flag is set by
					// onStartCommand on the main thread while this worker thread may be running.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// if cancelled, there is no playlist, but there is
						// still a filename
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist stored, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// save the playlist variables to local ones
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// there is no playlist to expand
					broadcastError(null, null);
				} else {
					// Captured first because currentPlaylist is replaced when expansion succeeds.
					final String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// Each ID must name a string array resource; getStringArray throws for one
					// that does not.
					final int filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a filename that is not empty.
					// A null name passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpanded = ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// Checked once before the work starts. A cancel that arrives during expansion
					// is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// if cancelled, there is no expanded playlist, but there is
						// still a playlist ID
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's tracks; the
								// resource arrays are handed to expand.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during expansion drops any expanded
					// playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation before the work started has already been reported
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// if cancelled, there is no expanded playlist, but there is
						// still a playlist ID
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and the optional save, so both see the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						if (saveExpanded) {
							// The save changes the status again: EXPANDED is followed by SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// if no playlist, then there was an error
						// (cancellation has been handled above)
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist stores SAVING again. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// if the intent contains a cancel command
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			// set the cancel flag
			cancelled = true;

			// attempt to cancel any current load or expansion
			if (loader != null) {
				// Set directly; the worker sees it through loader.isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// attempt to force the intent service to wrap up
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
