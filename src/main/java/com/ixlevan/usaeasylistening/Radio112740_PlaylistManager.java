/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each picked by an action string built from one shared prefix. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so static helpers such as
 * readStatus and isExpanding let other components check progress without binding. Results go out
 * as local broadcasts, and a loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist returns. Cancel intents are handled in onStartCommand before they reach the
 * worker queue, and they flag the loader and expander the worker is using.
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

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio112740_PlaylistManager extends IntentService
{
	// Constants.
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Each action is the prefix plus a suffix, e.g. ACTION_EXPAND is
	 * "com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.action.EXPAND". getPrefix() is a
	 * static method, so these initializers don't depend on field order.
	 */
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	static final String PLAYLIST_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";

	// Extras use the shared PlaylistManager prefix, without the station name.
	private static final String EXTRA_FILENAME = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS";

	/**
	 * One preferences file holds this station's status under a single key.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usaeasylistening.Radio112740.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Playlist shared with other classes through getCurrentPlaylist and setCurrentPlaylist; a
	 * successful load or expand replaces it before its broadcast goes out.
	 */
	private static Playlist sharedPlaylist;

	// Instance fields.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and read by the worker; volatile because onStartCommand writes it on
	 * a different thread from onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load or save and kept so that onStartCommand and onDestroy can mark the
	 * current one cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Radio112740_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio112740_PlaylistManager");
	}


	// ***************************************************************
	// Helper methods for creating Intents for specific service actions.
	// ***************************************************************


	/**
	 * Creates an Intent that makes this service load the playlist from the
	 * given file, whatever its age. If the service is already performing a
	 * task this action will be queued. For the broadcast status codes, see enum
	 * PlaylistStatus.
	 *
	 * @see PlaylistStatus
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112740_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMilliseconds > 0 test in loadPlaylist, so the file's
		// timestamp is not checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when reading is cancelled (status left as is) or fails, when the file is stale,
	 * or on an I/O error. The status becomes FRESH and AudioService is notified only when a
	 * playlist is built.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Age is measured from the start of the read, so a slow read does not add to it.
				long startTimeInMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
				{	// A cancel leaves the status unchanged; a failure is ERROR_LOADING.
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long ageInMillis = 0;
				// For example, a start of 100,000,000 and a timestamp of 10,000,000 give an age of
				// 90,000,000 ms, which is more than the one-day default of 86,400,000.
				ageInMillis = startTimeInMillis - loader.timestamp;

				// A negative age, meaning a timestamp later than the start of the read, also
				// counts as stale.
				if(maxAgeMilliseconds > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				ret = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent stores it and
				// broadcasts.
				AudioService.onPlaylistLoaded(ret);
			}
			catch(FileNotFoundException fe)
			{
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order NOT_FOUND could never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// A missing preferences file or a missing key gives UNKNOWN.
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(sPrefs != null && sPrefs.contains(PREFS_KEY_STATUS))
		{
			// The status is stored by its enum name, so the stored text must match a
			// PlaylistStatus constant for valueOf.
			String s = sPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			plStatus = PlaylistStatus.valueOf(s);
		}

		return plStatus;
	}


	/**
	 * The prefix ends with a dot, so suffixes such as "action.LOAD" join onto it directly.
	 */
	public static String getPrefix()
	{
		return "com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.";
	}


	/**
	 * Lets other components install the playlist that a later ACTION_EXPAND or ACTION_SAVE works
	 * on.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		sharedPlaylist = p;
	}


	private void savePlaylist(Playlist p, String filename)
	{
		// A missing playlist or an empty filename is reported as ERROR_SAVING before any loader is
		// made.
		if(p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;	// can't save the playlist
		}

		setStatus(PlaylistStatus.SAVING);
		// Assigning the field means onDestroy, which sees status SAVING, leaves this loader
		// unmarked.
		loader = new Playlist.PlaylistLoader(p);

		if(loader != null)
		{
			try
			{
				loader.save(this, filename);
				// SAVED is set before the broadcast, so receivers that read the status see the
				// final value.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Updates the field and persists the name with a synchronous commit, so a readStatus call made
	 * right afterwards returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(sPrefs != null)
		{
			SharedPreferences.Editor edit = sPrefs.edit();

			if(edit != null)
			{
				edit.putString(PREFS_KEY_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the specific error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// ***************************************************************
	// Overrides.
	// ***************************************************************


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not marked cancelled; an expander that is
		// pending or running is cancelled in any state.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86,400,000 ms) are rejected as
				// stale; createLoadIntent always supplies 0.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 /*1 day*/);

				if(filename != null && !"".equals(filename))
				{
					final Playlist p = loadPlaylist(filename, maxAgeMs);

					// Checked before p because a cancelled read returns null without changing the
					// status; the loader, the expander and the flag are all checked because a
					// cancel may arrive at any point.
					if(cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(p != null)
					{
						// Send a broadcast that the playlist was loaded.
						if(p != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							sharedPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Send a broadcast that no playlist was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Set first, so isExpanding reports true for the whole request.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the shared playlist, so a load or setCurrentPlaylist must
				// come first.
				Playlist p = sharedPlaylist;

				// No playlist available?
				if(p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String currentPlaylistId = p.id;
					// Each id must name a string-array resource; the four arrays are passed to
					// expand together.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Cancelled?
					if(cancelled)
					{
						// A cancel that is already flagged ends the request before any resources
						// are read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else
					{
						// No "Resources" available?
						Resources res = getResources();

						if(res != null)
						{
							// Assigned to the field so that onStartCommand can cancel it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(
									p.id,
									p.name
							);

							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Carry over state from the current playlist.
								expander.description = p.description;
								// Metadata is copied from the current playlist so that the
								// expanded one keeps it.
								expander.author = p.author;
								expander.category = p.category;
								expander.imageUrl = p.imageUrl;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes priority over a built result, as on the load path.
					if(expander != null && expander.isCancelled())
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(expandedPlaylist != null)
					{	// Success - expansion completed.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);

						// Send a broadcast that the playlist was expanded.
						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();

							broadcast
									.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before sending, so receivers see the expanded playlist.
							sharedPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if(save)
						{
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever shared playlist is current; a null playlist gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Give the IntentService managing thread first shot
		// at processing the intent, if it's not a cancel intent.
		if(intent != null)
		{
			final String action = intent.getAction();

			// IntentService queues intents behind running work, so a cancel is acted on here
			// instead, setting flags that a request in progress can see.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Asks the system to stop the service, whose onDestroy cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
