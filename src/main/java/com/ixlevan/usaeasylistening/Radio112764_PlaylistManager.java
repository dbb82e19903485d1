/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist. Each step writes a
 * PlaylistStatus to memory and to shared preferences, and reports its result as a local broadcast.
 * LOAD and EXPAND replace the static current playlist that EXPAND and SAVE then read. CANCEL is
 * handled in onStartCommand on the calling thread, so it can reach a loader or expander that
 * onHandleIntent is still running. The static status readers let any context query progress
 * without the service instance.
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

public class Radio112764_PlaylistManager extends IntentService {	
	private LocalBroadcastManager broadcaster;

	public Radio112764_PlaylistManager() {
		super("Radio112764_PlaylistManager");
	}
	
	/**
	 * In-memory copy of the last status set; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance within the process; EXPAND and SAVE
	 * work on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the worker thread and cancelled from the main thread; savePlaylist also replaces it
	 * with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once a CANCEL intent sets it, it is not cleared, so every LOAD or EXPAND still queued in
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The zero max age skips the staleness check in loadPlaylist; a LOAD intent without this extra
	 * gets the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112764_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 disables the age check
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
		
	// returns null if loading was cancelled or failed, or if the playlist is older than maxAgeMillis
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
		// while load runs.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			PlaylistStatus errorStatus = null;
			
			try {
				// Taken before the load, so time spent loading does not add to the playlist's age.
				long targetTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Returns null; a failed load sets ERROR_LOADING, a cancelled one leaves the status
				// to the caller.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed())
						errorStatus = PlaylistStatus.ERROR_LOADING;
					// The finally block still runs on this return and writes ERROR_LOADING; a
					// cancelled load leaves the status at LOADING.
					return playlist;
				}
				long age = targetTime - this.loader.timestamp;
				// Example with maxAge 86400000 and a timestamp two days old: age is 172800000,
				// above the limit, so STALE. A timestamp in the future gives a negative age and is
				// also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist before onHandleIntent sets it as current and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException jfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ie) {
				ie.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} finally {
				if (errorStatus != null) {
					setStatus(errorStatus);
				}
			}
		}
		return playlist;
	}	

	// keeps the status in memory and persists it to the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it maps the stored enum name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	// broadcasts the current status as an error, with the filename and playlist id if given
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);  // send locally-broadcast intent
	}
	
	/**
	 * Shared by actions and broadcasts; for example the load action becomes this prefix followed
	 * by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every handler and broadcastError send
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel a loader that is still working, unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && 
				loader != null &&
						(loader.isPending() || 
							loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel an expansion in progress
		if (expander != null && 
				(expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	 
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
				long defaultMaxAge = 86400000L; // one day
				long maxAge = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
				
				// An empty or missing filename fails at once with ERROR_LOADING and no load
				// attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist  = loadPlaylist(filename, maxAge);
					// Checked after loading so that a cancel arriving during load ends as
					// CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled || 
							(this.loader != null && this.loader.isCancelled()) ||
								(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {						
						if (playlist != null) {
					        Intent intent1 = new Intent();
					        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        intent1.addCategory(Intent.CATEGORY_DEFAULT);
					        setCurrentPlaylist(playlist);
							intent1.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
							intent1.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        broadcaster.sendBroadcast(intent1);// send locally-broadcast intent
						}
						return;
					} else {
				        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
				        // loadPlaylist, and it goes out with the broadcast.
				        Intent intent1 = new Intent();
				        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        intent1.addCategory(Intent.CATEGORY_DEFAULT);
				        intent1.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
				        intent1.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
				        broadcaster.sendBroadcast(intent1);// send locally-broadcast intent
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// The id is kept so error broadcasts can name the source playlist after the
					// expander has run.
					String playlistIdForErreurs = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
					boolean defaultSaveAfterExpanding = false;
					// False for an empty filename; a null filename passes this test, but
					// savePlaylist then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							(intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", defaultSaveAfterExpanding));

					if (!cancelled) {
						if (sourcePlaylist != null) {
							Resources resources = this.getResources();
							
							if (resources != null) {
								// The expander carries the source id and name, and the lines below
								// copy description, author, category and image URL, so the
								// expanded playlist keeps the source's metadata.
								this.expander = new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);
								
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									this.expander.description = sourcePlaylist.description;
									this.expander.author = sourcePlaylist.author;
									this.expander.category = sourcePlaylist.category;
									this.expander.imageUrl = sourcePlaylist.imageUrl;
									
									expandedPlaylist = this.expander.
											expand(files, titles, 
											descriptions, trackTypes).build();
								}
							}
						}
						
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					// Catches a cancel that arrived while expand was running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdForErreurs);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before the expanded one
						// replaces it as current.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent intent1 = new Intent();
					        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					        intent1.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intent1.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(intent1);// send locally-broadcast intent
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdForErreurs);
					}
				} else {
					// Without a current playlist, for example when no LOAD has succeeded yet,
					// expansion fails with ERROR_EXPANDING and no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; setting SAVING first keeps onDestroy from
				// cancelling the loader.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// do nothing, really (we've already set cancelled boolean
				// and cancelled the appropriate operations in
				// onStartCommand())
			}
		}
	}
	
	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING, otherwise writes
	 * through a new loader stored in the loader field, replacing any loader left from a load, and
	 * reports PLAYLIST_SAVED or, on IOException, ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			// Set again here because EXPAND calls this method directly, with EXPANDED as the
			// current status.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return; // shouldn't generally happen.
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		        broadcaster.sendBroadcast(intent);// send locally-broadcast intent
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
