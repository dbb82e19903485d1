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
 * A service that loads, expands, and saves playlists, broadcasting intents to report its progress.
 */
public class Radio112742_PlaylistManager extends IntentService
{
	/**
	 * The name passed to IntentService labels its worker thread; intents are handled on it one at
	 * a time, in order.
	 */
	public Radio112742_PlaylistManager() {
		super("Radio112742_PlaylistManager");
	}

	/**
	 * Status of this playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads and saves playlist files. Instantiated only when needed.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Adds expanded info to a playlist. Instantiated only when needed.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Local broadcast manager for sending messages to the main app as playlist events occur.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when a cancel action arrives, to tell the service to stop processing.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The current playlist, if any.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that makes this service load the given playlist file in a background Thread.
	 * The intent sets a max age of 0, so the age of the file is not checked.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// This action string must match the one compared in onHandleIntent, or the intent is
		// ignored.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.LOAD", null, context,
				Radio112742_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
		// back to 1000*60*60*24 = 86,400,000 ms (one day).
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load a playlist file.
	 * If maxAgeMillisecs <= 0, the age is not checked.
	 * If the file is older than maxAgeMillisecs, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Each load replaces the loader field, so a cancel from onStartCommand or onDestroy
		// reaches only the latest loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();

				loader.load(this, filename);
				// If the loader was cancelled during open, the status stays LOADING and null is
				// returned; a loader that failed sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If a positive maxAgeMillisecs was specified, and the timestamp is
					// in the future, or the file is further than the maxAgeMillisecs in the past,
					// then it is considered too stale to use.
					long fileAgeMillisecs = timeNow - loader.timestamp;
					// Example: with a max age of 86,400,000 and a file stamped two days ago, the
					// age is 172,800,000, so the file is STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAgeMillisecs > 0 &&
							(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfex) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieve the last saved status from shared preferences and return it as a PlaylistStatus.
	 * @param context Used to access shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This uses the same preferences file and key as setStatus.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager",
				MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks reading a previously saved
			// status.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// When the playlist or filename is missing, no file is touched; only ERROR_SAVING and an
		// error broadcast result.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field. While the status is SAVING, onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast successful playlist save.
					Intent broadcast = new Intent();
					broadcast.setAction("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets status and saves it to shared prefs. This status can be subsequently retrieved
	 * by this class's getStatus(context) method.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it. Callers must call setStatus
		// before broadcastError.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error status.
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the current playlist if any.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio112742_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is either being loaded or being expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is either being saved or being expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Callback for when this service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so none can be sent before onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Callback for when this service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Unless a save is in progress, stop a loader that is still busy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Load work is cancelled. A save in progress is not.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called for each intent retrieved via startService() calls.
	 * Each intent is processed according to its action.
	 * @param intent The intent to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				// This one-day default applies only when the extra is absent. createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000*60*60*24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag (the service's, the loader's, or the expander's) turns the
					// result into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast successful playlist load.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is static, so it outlives this service instance and is
								// what getCurrentPlaylist and the SAVE action use.
								currentPlaylist = playlist; // save for future calls
								broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// Broadcast failure on loading the playlist.
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} // if ACTION_LOAD
			else if ("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist loadedPlaylist = Radio112742_PlaylistManager.currentPlaylist;
				String playlistID = null;
				String filename = null;

				if (loadedPlaylist != null) {
					playlistID = loadedPlaylist.id;

					// All four resource IDs are needed. A missing extra gives 0, which is never a
					// valid resource ID, so getStringArray throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// A null filename passes this test. If saving is then requested, savePlaylist
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					// A cancel that arrives before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled before it finished.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion.
						// currentPlaylist then becomes the expanded one.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						// Broadcast successful playlist expansion.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // save for future calls
							broadcast.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Saving happens after the broadcast, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // if ACTION_EXPAND
			else if("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded, currentPlaylist is null and the save
				// ends in ERROR_SAVING.
				savePlaylist(Radio112742_PlaylistManager.currentPlaylist,
					intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so a cancel takes effect here rather than waiting in the queue.
		boolean cancel = (intent != null
				&& "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.CANCEL".equals(intent.getAction()));
		if (cancel) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
