/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources, and
 * saves it, one queued request at a time on a worker thread. Each step writes a PlaylistStatus
 * both to a field and to private shared preferences, so other components can poll progress through
 * the static readStatus helpers. A successful load or expansion replaces the static
 * currentPlaylist, notifies AudioService and sends a local broadcast. Expanding needs a loaded
 * currentPlaylist, or it ends in ERROR_EXPANDING. A cancel request is acted on in onStartCommand,
 * which sets volatile flags that the worker thread checks.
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

/***
 * Manages the loading,
 * and expansion/hydration (aka registration),
 * and saving of playlists.
 */
public class Radio112737_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes to other classes.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.ixlevan.usaeasylistening.PlaylistManager.extra.";

	/**
	 * Private preferences file that holds the last written status under the single key
	 * PREF_STATUS.
	 */
	private static final String PREFS_SHARED_PREF_FILENAME = "com.ixlevan.usaeasylistening.Radio112737.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age, 86,400,000 ms (24 hours), used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to writeStatus; broadcastError and the not-loaded broadcast
	 * send it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/***
	 * Constructor.
	 */
	public Radio112737_PlaylistManager()
	{
		super("Radio112737_PlaylistManager");

	} //end constructor.

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio112737_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, incomplete, stale, missing or unreadable. All but a
	 * cancelled load write their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured against when the load
				// began.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled()
				&& !loader.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a file timestamp 100,000,000 ms before
					// now, the age exceeds the limit and the result is STALE. A negative age,
					// meaning a timestamp in the future, is also STALE.
					long lastUpdateMilliSecs = nowMilliSecs - loader.timestamp;
                    // Check whether stale data disallowed and, if so,
                    // whether data is stale.
                    if ((maxAgeMilliSecs > 0) && ((lastUpdateMilliSecs < 0) || (lastUpdateMilliSecs > maxAgeMilliSecs)))
                    {
				    	writeStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                    	playlist = loader.getPlaylist(this);
                    	writeStatus(PlaylistStatus.FRESH);
                    	// AudioService is told before onHandleIntent sends the loaded broadcast.
                    	AudioService.onPlaylistLoaded(playlist);
                    } //end if loaded.
				} //end if loaded.
				else if (loader.hasFailed())
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfex)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			} //end try.
		} //end if started loading.

		return playlist;
	} //end method.

	/**
	 * Works from any ContextWrapper because it reads the persisted status, not the instance field.
	 * A missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(
						settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			} //end if has status.
		} //end if has prefs data.
		return status;
	} //end method.

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio112737_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		} //end if has prefs data.
	} //end method.

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. Success writes SAVED and broadcasts the filename, and the return skips that
	 * error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			writeStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{ 	
				try
				{
					loader.save(this, filename);

					writeStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);	
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
				} //end try.
			} //end if started saving.
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* playlistId */);
	} //end method.

	/**
	 * Sends the current status field, so callers write the status first.
	 */
	private void broadcastError(String sourceFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) intent.putExtra(EXTRA_FILENAME, sourceFilename);	
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	} //end method.

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (	(status == PlaylistStatus.LOADING) ||
							( (status == PlaylistStatus.EXPANDING) )
						);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (	(status == PlaylistStatus.SAVING) ||
							( (status == PlaylistStatus.EXPANDING) )
						);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast uses this manager; the framework runs onCreate before any
		// onHandleIntent.
		broadcastManager	= android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} //end method.

	@Override
	public void onDestroy()
	{ //interrupt loading or expanding.
		// While the status is SAVING, the loader is the object writing the file, so it is left
		// running; only loading is interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			if ( (loader != null) && (loader.isPending() || loader.isRunning()) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} //end if not saving.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	} //end method.

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				
				if ((filename != null) && !("".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any one of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && 
								(loader == null || !loader.isCancelled()) &&
								(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							//Notify success:
							if (playlist != null)
							{
								Intent bintent = new Intent();
								bintent.setAction(ACTION_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers can fetch it with
								// getCurrentPlaylist.
								Radio112737_PlaylistManager.currentPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);	
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bintent);
							} //end if loaded.
						}
						else
						{
							//Notify failure:
							Intent bintent = new Intent();
							bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());	
							bintent.putExtra(EXTRA_FILENAME, filename);	
							broadcastManager.sendBroadcast(bintent);
						} //end if playlis null.
					} //end if not cancelled.
					else
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* playlistId */);
					} //end if should broadcast/register loaded playlist.
				}
				else
				{
					// A null or empty filename never reaches the loader.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* playlistId */);
				} //end if null file.
			}
			else if (ACTION_EXPAND.equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				boolean success = false;
				// Snapshot of the loaded playlist; expanding builds a new one from its metadata.
				Playlist playlistExpandee = currentPlaylist;
				Playlist playlistRegistered = null;
				String sourceFilename = null;
				String playlistId = null;
                if (playlistExpandee != null)
                {
                	playlistId = playlistExpandee.id;
	
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one passes through here and later
					// makes savePlaylist record ERROR_SAVING.
					final boolean saveAfterRegistering = 
							("".equals(sourceFilename)) ?
								false :
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began stops here without building
					// anything.
					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistExpandee.id);						
						return;
					}
					else if (playlistExpandee != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander keeps id, name, description, author, category and image
							// URL from the loaded playlist; the track lists come from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(
									playlistExpandee.id, playlistExpandee.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlistExpandee.description;
								expander.author = playlistExpandee.author;
								expander.category = playlistExpandee.category;
								expander.imageUrl = playlistExpandee.imageUrl;
								playlistRegistered = expander.expand(files, titles, descs, trackTypes).build();
							} //end if got expander.
						} //end if got resources.
					} //end if not cancelled.

					// If no expander was created, playlistRegistered stays null and the result is
					// ERROR_EXPANDING.
					if ((expander == null) || !expander.isCancelled()) //NOT cancelled in middle of registering.
					{
						//Provide registered playlist to AudioService:
						success = (playlistRegistered != null);
						if (success)
						{
							writeStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion, while
							// currentPlaylist becomes the expanded one below.
							AudioService.onPlaylistExpanded(playlistExpandee);
							if (playlistRegistered != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(ACTION_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers see the expanded
								// playlist.
								Radio112737_PlaylistManager.currentPlaylist = playlistRegistered;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlistRegistered.id);	
								broadcastManager.sendBroadcast(intent2);
							} //end if registered.
	
							//Save for next time:
							if (saveAfterRegistering)
							{
								// savePlaylist writes its own statuses, so after a save the stored
								// status ends as SAVED or ERROR_SAVING, not EXPANDED.
								savePlaylist(playlistRegistered, sourceFilename);
							} //end if should save registered playlist info.
						}
						else
						{
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} //end if registered.
					} //end if not cancelled during expansion.
					else
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} //end if should broadcast/register loaded playlist.
                }
                else
                {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				} //end if current playlist not null,
			}
			else if (ACTION_SAVE.equals(action))
			{
				writeStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, meaning nothing loaded yet, results in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{ /* handled in onStartCommand() */
			} //end if cancel.
		} //end if intent not null.
	} //end method.

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running job at once instead of waiting behind it. The intent is still queued, and
		// onHandleIntent ignores it.
		if  ( (intent != null)  &&  ACTION_CANCEL.equals(intent.getAction()) )
		{ //cancel everything:
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		} //end if cancel.
		return super.onStartCommand(intent, flags, startId);
	} //end method.
}
