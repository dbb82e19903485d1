/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent picks the job from the action suffix: LOAD reads a file
 * into the static loadedPlaylist, EXPAND builds a fuller playlist from string-array resources
 * named in the intent and can then call savePlaylist, and SAVE writes loadedPlaylist to a file.
 * Each setStatus call also writes the status to shared preferences, so the static getStatus,
 * isLoading, isExpanding and isSaving can read it from any context. Cancellation arrives through
 * onStartCommand on the main thread while a job may be running, which is why the worker references
 * and flags are volatile.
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

public class Radio112758_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; it holds the last playlist loaded or expanded,
	 * and SAVE and EXPAND read it as their input.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and marked cancelled from the
	 * main thread by onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio112758_PlaylistManager() { super("Radio112758_PlaylistManager"); }

	/**
	 * A MAX_AGE of 0 turns off the age check in loadPlaylist, whereas an intent without that extra
	 * gets the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112758_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. On cancel the status is left
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Age is measured from the moment before loading. Example: maxAge 86400000 and a
				// file timestamp two days old gives an age of 172800000, which exceeds the limit
				// and yields STALE. A negative age, meaning a timestamp in the future, is treated
				// as stale too.
				long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long ageMillisecs = currentDate - loader.timestamp;
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// AudioService is notified here, before onHandleIntent stores the playlist in
					// loadedPlaylist and broadcasts it.
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				        return newPlaylist;
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other I/O error maps to ERROR_LOADING;
				// both fall through to setStatus and a null result.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (java.io.IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}

		return newPlaylist;
	}

	/**
	 * Reads the persisted status, not the field, so it works from other components and across
	 * service instances; if no status was ever stored it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename reports ERROR_SAVING without writing anything. A
	 * successful save broadcasts PLAYLIST_SAVED with the filename, and an IOException falls
	 * through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			// keeps the IOException handler valid for the compiler
			if (false) {
				throw (IOException) null;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is already updated
	 * before any broadcast that follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status so receivers can tell which operation failed; the filename and the
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here as well as in isExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before the
		// broadcast helpers use it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A save in progress is left to finish, and only a running or pending loader is marked
		// cancelled; a live expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
			// The one-day default (86400000 ms) applies only when the extra is absent;
			// createLoadIntent always supplies 0.
			long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs); 
				// A cancel from any of three routes (the flag, the loader state or the expander
				// state) discards the result and reports CANCELLED_LOADING instead.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// The status sent here tells apart a stale file, a missing file or a read
					// error.
					if (newPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist changes only after a successful load that was not
						// cancelled.
						loadedPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// A missing or empty filename is reported as a load error without touching the
				// file system.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever LOAD or a previous EXPAND last stored; if nothing is stored, the
			// result is ERROR_EXPANDING with no playlist id.
			Playlist rawPlaylist = loadedPlaylist;
			Playlist newPlaylist = null;
			if (rawPlaylist != null) {
				String playlistId = rawPlaylist.id;

				// The four ids must name string-array resources, which expand receives as parallel
				// arrays of files, titles, descriptions and track types.
				int filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				// A null filename passes this test when the flag is set, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
					return;
				} else if (rawPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the raw playlist's id and name, and the next
						// lines copy the remaining metadata before the resource arrays are added.
						expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = rawPlaylist.description;
							expander.category = rawPlaylist.category;
							expander.author = rawPlaylist.author;
							expander.imageUrl = rawPlaylist.imageUrl;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion overrides any result, so a built playlist is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(rawPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced by the expanded playlist before the
							// optional save, which writes the same newPlaylist.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancel handled by onStartCommand()
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while a job is still running on the worker thread.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent, so a CANCEL intent also reaches the
		// empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}
}
