/*
 * Runs queued playlist work one intent at a time on the IntentService worker thread: loading from
 * a file, expanding the loaded playlist from string-array resources, and saving. Each outcome is
 * reported as a local broadcast under the getActionPrefix namespace. The current playlist lives in
 * a static field shared by all three actions, so EXPAND and SAVE only act on what a prior LOAD,
 * EXPAND or setLoadedPlaylist left there. Every status change goes through setStatus, which
 * updates the volatile field and commits it to SharedPreferences, so the static readStatus helpers
 * can answer from other components. CANCEL is acted on in onStartCommand on the main thread, where
 * it sets a flag and marks the loader or expander in use as cancelled, so the worker's checks see
 * it.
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

public class Radio112739_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
	 * volatile. broadcastError and the not-loaded broadcast copy its name into the STATUS extra,
	 * so callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the loader of the current load or save. The field is replaced before each operation so
	 * onStartCommand and onDestroy, on the main thread, can mark the running one cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getLoadedPlaylist and setLoadedPlaylist. It is written after a successful LOAD or EXPAND and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a CANCEL in onStartCommand, and checked by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	
	public Radio112739_PlaylistManager() {
		super("Radio112739_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist skip
	 * its staleness test, so the file is accepted whatever its timestamp. A LOAD intent without
	 * this extra falls back to 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix()+"action.LOAD", null, context, Radio112739_PlaylistManager.class);
		result.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",filename);
		result.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return result;
	}

	/**
	 * Load the specified playlist in the current thread and return the loaded
	 * playlist or null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// Assigned to the field before load runs, so a CANCEL arriving meanwhile can set its state
		// to CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus statusIfError;
			try {
				long timeStart = System.currentTimeMillis();
				loader.load(this,filename);
				// A cancelled open returns null and leaves the status as the caller set it. A
				// failed open returns null with the status ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's timestamp to the moment just before load. With
					// maxAgeMillisecs 86400000 and a timestamp 90000000 ms earlier, the age of
					// 90000000 exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp later than the start gives a negative age, which is
					// also STALE.
					long age = timeStart-loader.timestamp;
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh playlist is returned and passed to AudioService.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here skips the setStatus below, which only the two catch blocks reach.
				return result;
			}
			catch (FileNotFoundException e1) {
				statusIfError = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e2) {
				e2.printStackTrace();
				statusIfError = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusIfError);
		}
		return result;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a service instance, and gives
	 * UNKNOWN when no key is stored. valueOf throws IllegalArgumentException for a stored string
	 * that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences!=null && preferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example prefix +
	 * "action.LOAD" or prefix + "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will act on, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Save the specified playlist to the specified file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file to save the playlist to; if null or empty,
	 * 		an error is broadcast
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException from save.
		// Each of those ends with ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (playlist != null) { 
			if (filename!=null && !"".equals(filename)) {
		        setStatus(PlaylistStatus.SAVING);

		        // Stored in the field while status is SAVING, so onDestroy leaves this save
		        // running.
		        loader = new Playlist.PlaylistLoader(playlist);
		        if (loader == null) {
		        	return;
		        }
		        try {
			        loader.save(this, filename); 
					// Status is committed before the broadcast so receivers calling readStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Radio112739_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					saved = true;
				}
		        catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager", MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
            	editor.putString("STATUS", status.name());
            	// commit writes synchronously, so a broadcast sent after setStatus returns follows
            	// the stored value.
            	editor.commit();
            }
        }
	}
	
	/**
	 * Sends the current status field rather than a parameter, so the caller sets the failure
	 * status first. The filename and playlistId extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio112739_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so from any component they reflect the last value
	 * setStatus committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result==PlaylistStatus.LOADING || result==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result==PlaylistStatus.SAVING || result==PlaylistStatus.EXPANDING;
	}

	/**
	 * This method is invoked on the main thread before onStart.
	 */
	@Override public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, and onCreate runs before any intent reaches
		// onHandleIntent, so it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A pending or running load is cancelled when the service is destroyed, but not while
		// status is SAVING, so an in-progress save is left to finish. A pending or running
		// expander is cancelled in either case.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending()||loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				// LOAD persists LOADING before the filename is checked.
				setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
		    	// 86400000 ms is one day. It is used only when the extra is absent.
		    	long maxAge = intent.getLongExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	if (filename!=null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
			    	// Any cancellation, whether from the service flag, the loader or the expander,
			    	// turns the outcome into CANCELLED_LOADING with an error broadcast, even if a
			    	// playlist was loaded.
			    	if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						if (playlist!=null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Radio112739_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
					    	loadedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
					    	loadedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Radio112739_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the open was cancelled.
							loadedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS", status.name());
					    	loadedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
			    	}
			    	else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			    	}
		    	}
		    	else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is in the static field. Without one it falls
				// to the else below, with ERROR_EXPANDING and no playlist id.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist!=null) {
					String id = sourcePlaylist.id;
			    	// The four string-array resource ids are passed to expand as parallel arrays
			    	// of files, titles, descriptions and track types.
			    	int filesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			    	Playlist expandedPlaylist = null;
			    	// A CANCEL received before expansion starts stops here, with no expansion or
			    	// save.
			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
			    	}
			    	else if (sourcePlaylist!=null) {
			        	Resources resources = getResources();
			        	if (resources!=null) {
			        		// The expander is kept in the field so onStartCommand can cancel it
			        		// while expand runs. The source's author, category, description and
			        		// image URL are copied onto it.
			        		expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
			        		if (expander!=null) {
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			expander.author = sourcePlaylist.author;
			        			expander.category = sourcePlaylist.category;
			        			expander.description = sourcePlaylist.description;
			        			expander.imageUrl = sourcePlaylist.imageUrl;
			        			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
					}
					
			    	String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
			    	// Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename. A missing
			    	// filename passes this test and is then rejected by savePlaylist with
			    	// ERROR_SAVING.
			    	boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel during expansion wins over any result, so the expanded playlist is
					// neither stored nor saved.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before the static field is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist!=null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Radio112739_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
					    	expandedIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);			
						}
						if (doSave) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			}

			else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME");
		    	// Saves whatever the static field holds. When it is null, savePlaylist reports
		    	// ERROR_SAVING.
		    	savePlaylist(loadedPlaylist, filename);
			}
	
			else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the IntentService queues the
		// intent, so a CANCEL reaches the loader or expander while an earlier intent is still
		// being handled. The super call still queues the CANCEL intent, and onHandleIntent ignores
		// it.
		if (intent!=null) {
			final String action = intent.getAction();
			if ((Radio112739_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}	
        return super.onStartCommand(intent, flags, startId);
    }

}
