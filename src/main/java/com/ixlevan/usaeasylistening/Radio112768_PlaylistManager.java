/*
 * Runs the app's playlist work on the IntentService worker thread, one queued request at a time:
 * loading a saved playlist, expanding the current playlist with entries from string-array
 * resources, and saving it. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through the static status
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field shared with callers. A cancel request
 * is handled on the main thread in onStartCommand so it can reach work that is already running.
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

public class Radio112768_PlaylistManager extends IntentService {
	/**
	 * LOAD, SAVE and EXPAND are handled in queue order by onHandleIntent, while CANCEL acts in
	 * onStartCommand before the intent is queued.
	 */
	private static final String ACTION_LOAD = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_PREFS = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager";

	/**
	 * A load that finishes without a playlist is reported through PLAYLIST_NOT_LOADED. Other
	 * failures and cancellations use BROADCAST_ERROR, with the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.ixlevan.usaeasylistening.Radio112768.PlaylistManager.broadcast.ERROR";

	/**
	 * The four resource-id extras are read only by the expand step.
	 */
	private static final String EXTRA_FILENAME = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * A max age of 0 means no age limit in loadPlaylist, so the one-day default applies only to
	 * load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * PLAYLIST_PREFS plus a dot begins every action and broadcast string in this class, so a
	 * receiver can match them by prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_PREFS + "."; 
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * and onDestroy checks it for SAVING.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives each service instance and can be read or replaced by other
	 * components between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request and never cleared, so once set, every later load or expand on
	 * this same instance ends as cancelled.
	 */
	volatile private boolean cancelled;

	/**
	 * Only enum names are stored by setStatus, so valueOf maps them back; a missing key yields
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	public Radio112768_PlaylistManager() {
		super("Radio112768_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	/**
	 * Runs on the worker thread. A load that is not cancelled returns right after its LOADED or
	 * NOT_LOADED broadcast; the other failure and cancel paths set an error status and send
	 * BROADCAST_ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean canceled = false;
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS); 
				// A null or empty filename skips loading and reports ERROR_LOADING; a null
				// filename is left out of the error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load from three sources, the service flag
					// and each helper's own state, since onStartCommand may have changed any of
					// them while loadPlaylist ran.
					canceled = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled());
					if (!canceled) {
						Intent query = new Intent();
						query.setAction(BROADCAST_PLAYLIST_LOADED);
						query.addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							currentPlaylist = playlist;
							query.putExtra(EXTRA_FILENAME, filename);
							query.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(query);
						} else {
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							query.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							query.addCategory(Intent.CATEGORY_DEFAULT);
							query.putExtra(EXTRA_STATUS, status.name());
							query.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(query);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once so the expansion and the later callback use the playlist as it was
				// at the start, even though currentPlaylist is replaced below.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save even when the flag is set.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				canceled = cancelled;
				if (canceled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the old playlist's id and name and copies its
							// description, author, category and image URL. It then expands with
							// the four parallel string arrays, and build produces the new
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.imageUrl = oldPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descs, types)
								.build();
							}
						}
					}
				}
					
				// The expander may have been cancelled from onStartCommand while expand ran; in
				// that case the result is dropped instead of being published.
				canceled = playlistExpander != null && playlistExpander.isCancelled(); 
				if (canceled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the old playlist before currentPlaylist is
					// swapped for the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (playlist != null) {
						Intent query = new Intent();
						query.setAction(BROADCAST_PLAYLIST_EXPANDED);
						query.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						query.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(query);
					}
					// Saving overwrites the EXPANDED status with SAVING and then with SAVED or
					// ERROR_SAVING, and sends its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can stop a load or
	 * expansion already running on the worker thread. The cancel intent is still passed to super
	 * and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * A save in progress is not cancelled here, because while the status is SAVING, playlistLoader
     * holds the saving loader.
     */
    @Override
	public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && 
    			(playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && 
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * commit writes synchronously, so once this returns, a getStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and id extras are added only when non-null, so receivers must allow either one
	 * to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent query = new Intent();
		query.setAction(BROADCAST_ERROR);
		query.addCategory(Intent.CATEGORY_DEFAULT);
		query.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			query.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			query.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(query);
	}
	
	/**
	 * Each call replaces the loader field, so onStartCommand and onDestroy act on the load in
	 * progress rather than an older one.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before load, so the age is measured from the start of the
				// request.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				boolean canceled = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!canceled) {
					long age = currentTime - playlistLoader.timestamp;
					// With the one-day maxAge of 86,400,000, a timestamp one hour old gives an age
					// of 3,600,000 and the playlist is FRESH. Two days old gives 172,800,000 and
					// it is STALE. A future timestamp gives a negative age and is also STALE. A
					// maxAge of 0 or less accepts any age.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						// The playlist is either too old, or dated in the future.
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every path that does not reach the SAVED broadcast falls through to ERROR_SAVING and an
	 * error broadcast. That covers a null playlist, a null or empty filename, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);					
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						// Broadcast that the playlist was saved.
						Intent query = new Intent();
						query.setAction(BROADCAST_PLAYLIST_SAVED);
						query.addCategory(Intent.CATEGORY_DEFAULT);
						query.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(query);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
