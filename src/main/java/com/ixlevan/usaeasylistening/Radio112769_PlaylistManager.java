/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the single current playlist in a static field that later requests and other components
 * read. A load fills that field from a file and broadcasts the result. An expand turns it into a
 * full playlist using four string-array resources, replaces it, and can save it. Every status
 * change is also written to private shared preferences so static helpers can read it without
 * binding. A cancel request arrives through onStartCommand on the main thread and cancels
 * whichever loader or expander the worker is blocked in.
 */
package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Service that loads, expands and saves Playlist. Requests are queued by IntentService.
//

public class Radio112769_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives service instances: set by a successful load, replaced by a successful
	 * expand, and read by save and expand.
	 */
	private static Playlist sharedPlaylist;		// assumed to only manage one Playlist at a time
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for a load, or for a save after savePlaylist replaces it; onStartCommand
	 * and onDestroy cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared, so any later load or expand handled by the same
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio112769_PlaylistManager() {
		super("Radio112769_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Radio112769_PlaylistManager.ACTION_LOAD, null, context, Radio112769_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Requests built here accept a stored file of any age; intents without this extra get the
		// one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// 0 disables the staleness check
		return intent;
	}

	// Returns loaded playlist, or null if it is stale, cancelled or could not be loaded
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {

		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {

			try {
				long localLastModified;

				// The time is taken before the blocking load, so load duration is not counted in
				// the age. Example: captured 1,000,000 and timestamp 900,000 give age 100,000 ms,
				// which a one-day limit of 86,400,000 accepts.
				localLastModified = System.currentTimeMillis();
				store.load(this, filename);		// blocking

				// A cancelled load leaves the status unchanged and returns null; onHandleIntent
				// then sees the cancelled loader and reports CANCELLED_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {

					localLastModified = localLastModified - store.timestamp;
					// When a limit is set, a timestamp later than the captured time (negative age)
					// also counts as stale.
					if ((maxAgeMillis > 0) && ((localLastModified < 0) || (localLastModified > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before the shared field is set and
						// before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// a way for clients to know whether Playlist is loading or expanding without querying Service directly
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// If no status has ever been written, the result stays UNKNOWN.
		if ((preferences != null) && preferences.contains(STATUS_EXTRA)) {

			status = PlaylistStatus.valueOf(preferences.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {

		// Same text as ACTION_PREFIX.
		return "com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.";
	}

	private static final String PACKAGE_PREFIX = "com.ixlevan.usaeasylistening.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio112769.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * File name shared by setStatus and readStatus.
	 */
	public static final String PLAYLIST_MANAGER_SHARED_PREF_NAME = PACKAGE_PREFIX + "Radio112769.PlaylistManager";
	public static final String STATUS_EXTRA = "STATUS";

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist newPlaylist) {

		sharedPlaylist = newPlaylist;
	}

	/**
	 * Returns whether the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the stored status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether the stored status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel loading and expanding in progress; saving is left to finish
	@Override
	public void onDestroy() {

		// The loader is left alone while saving, since a save reuses this field for the saving
		// loader; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handle incoming load, expand or save request
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set before the filename check, so readStatus shows LOADING even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				if ((filename != null) && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);		// blocking
					// Cancellation is checked first, so a playlist that finished loading as the
					// cancel arrived is dropped, not broadcast.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							// notify of loaded playlist via broadcast
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Radio112769_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getSharedPlaylist
							// see the new playlist.
							Radio112769_PlaylistManager.setSharedPlaylist(playlist);
							loadedIntent.putExtra(Radio112769_PlaylistManager.EXTRA_FILENAME, filename);
							loadedIntent.putExtra(Radio112769_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// notify of failure via broadcast
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Radio112769_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(Radio112769_PlaylistManager.EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(Radio112769_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist playlist = null;
				// Expands whatever playlist the last load or expand left; with none, the request
				// ends as ERROR_EXPANDING.
				Playlist rawPlaylist = sharedPlaylist;		// assumes only one Playlist being managed
				if (rawPlaylist != null) {

					playlistId = rawPlaylist.id;

					// Each resource id is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes here, but
					// savePlaylist rejects it and broadcasts an error.
					boolean shouldSaveAfterExpanding = (!"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that came before expansion started skips creating the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if ((rawPlaylist != null) && (getResources() != null)) {

						expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
						if (expander != null) {

							final String[] files = getResources().getStringArray(filesResId);
							final String[] titles = getResources().getStringArray(titlesResId);
							final String[] descriptions = getResources().getStringArray(descriptionsResId);
							final String[] trackTypes = getResources().getStringArray(trackTypesResId);

							// carry the raw playlist's properties over to the expanded one
							expander.author = rawPlaylist.author;
							expander.description = rawPlaylist.description;
							expander.category = rawPlaylist.category;
							expander.imageUrl = rawPlaylist.imageUrl;
							// Blocks until expansion ends; a cancel from onStartCommand makes
							// isCancelled true below.
							playlist = expander
									.expand(files, titles, descriptions, trackTypes)	// blocking
									.build();
						}
					}

					// A cancel during expansion wins over any result, and the shared playlist is
					// left as it was.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(rawPlaylist);

							if (playlist != null) {
								// notify of expanded playlist via broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers read the expanded
								// playlist.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs inside this same request, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (shouldSaveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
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
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; with none, or with a null or empty name, it
				// ends as ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread while the worker may be blocked, so the flag and the cancel
		// calls reach a load or expansion in progress.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy; the cancel intent is still handed to super
			// below, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Success returns early; a null playlist, a null or empty name, or an IOException all
		// reach the error status and broadcast at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Keeping the saving loader in store, with status SAVING, lets onDestroy tell a save
			// apart from a load and leave it running.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);		// blocking
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(Radio112769_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(Radio112769_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in the service and persists it to shared preferences for readStatus
	private void setStatus(PlaylistStatus status) {

		// The field is set first because broadcastError and the not-loaded broadcast read its
		// name.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_EXTRA, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the field, so callers call setStatus before this; filename and playlist id are
		// added only when given.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
