/*
 * Runs playlist jobs one at a time on a background worker thread, chosen by the action of each
 * incoming Intent: load a playlist from a file, expand the current playlist with track data from
 * string-array resources, or save it to a file. Every step records a PlaylistStatus through
 * setStatus, which also persists it to SharedPreferences, so other components can poll it through
 * the static getStatus helpers. Results go out as local broadcasts, and the successful playlist is
 * kept in a static field shared with other classes. A CANCEL intent is acted on in onStartCommand
 * on the main thread, where it flags the running loader or expander that onHandleIntent is waiting
 * on.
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

public class Radio112756_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced only after a successful load or
	 * expand, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel the job that
	 * onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;


	public Radio112756_PlaylistManager() {
		super("Radio112756_PlaylistManager");
	}


	/**
	 * Actions are built as prefix plus "action.X" and broadcasts as prefix plus "broadcast.X"; the
	 * trailing dot is dropped to form the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must name the same preferences file as setStatus, which is the prefix without its final
		// dot.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires a
	 * positive age; the one-day default applies only when the extra is absent.
	 */
	static Intent loadIntent(Context context, String path) {
		Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112756_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", path);
		serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return serviceIntent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				// Persisted first so isLoadingOrExpanding reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);

				String path = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;

				// A null or empty path fails at once; with a null path the error broadcast carries
				// no FILENAME extra.
				if (path != null && !"".equals(path))
					playlist = loadPlaylist(path, maxAgeMilliSecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}

				// Checked after loading, because a CANCEL can arrive while loadPlaylist is
				// blocked.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
	            }
	            else if (playlist != null) {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before sending so that receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", path);
						broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	                }
				}
				else {

					// loadPlaylist has already set the status here: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader was cancelled without an
					// exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist so receivers can tell a stale file
					// from a missing or unreadable one.
					broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Resources resources;
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					String playlistId = playlist.id;
					// Each id defaults to 0 when its extra is missing.
					int files_resId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_resId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrs_resId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int types_resId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAs = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
					// A missing FILENAME gives null, which is not "", so save can still be true;
					// savePlaylist then rejects the null path and reports ERROR_SAVING.
					boolean save = !"".equals(saveAs) && intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist expandedPlaylist = null;

					String[] files = null;
					String[] titles = null;
					String[] descrs = null;
					String[] types = null;

					// Skips building the expander if a CANCEL has already been handled by this
					// instance.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					else if (playlist != null && (resources = getResources()) != null) {

						// Stored in the field before expand runs so that a CANCEL can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null) {

							// The four arrays are passed to expand in this order: files, titles,
							// descriptions, types.
							files = resources.getStringArray(files_resId);
							titles = resources.getStringArray(titles_resId);
							descrs = resources.getStringArray(descrs_resId);
							types = resources.getStringArray(types_resId);

		                    expander.description = playlist.description;
							expander.source = playlist.source;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descrs, types).build();
						}
					}

					// Cancellation takes priority over a result that may already have been built.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}

					else {

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {

								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, as in the load path.
								currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the expanded broadcast, so the status then moves
							// on to SAVING and SAVED or ERROR_SAVING.
							if (save)
								savePlaylist(expandedPlaylist, saveAs);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Nothing has been loaded, so the error broadcast has neither path nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current at the time this queued intent runs, not at the time
				// it was sent.
				Playlist playlist = currentPlaylist;
				String path = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, path);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public void onDestroy() {
		// A loader busy saving is left alone; one busy loading is marked CANCELLED so the worker
		// can stop.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect during a running job instead of waiting behind it; super still queues the CANCEL,
	 * which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				this.cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise returns null with the status explaining why.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMilliSecs) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
		            // Example: with the one-day limit of 86400000 ms and a timestamp 90000000 ms
		            // old, age exceeds the limit and the file is STALE; a timestamp in the future
		            // gives a negative age and is also STALE.
		            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status is FRESH before AudioService is told about the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
					playlist = null;
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}


	/**
	 * Any path that does not reach SAVED, including a null playlist or a null or empty path, ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String path) {

		boolean saved = false;

		if (playlist != null && path != null && !"".equals(path)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy sees a saving loader while status is SAVING
			// and does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
	            if (false) throw new IOException();
	            loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (saved) {

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_SAVED"));
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", path);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}


	/**
	 * Reports the current status name; path and playlist id are added only when non-null.
	 */
	private void broadcastError(String path, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction((getActionPrefix() + "broadcast.ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (path != null)
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", path);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Writes the field, then commits to the shared preferences synchronously on the calling
	 * thread, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
