/*
 * Runs a radio station screen: a RecyclerView list of tracks with play, pause and stop controls
 * that drive a bound AudioService through direct calls and start-service intents. The playlist is
 * either built in memory from resource arrays, or loaded, expanded and saved as a JSON file by the
 * playlist manager service, which reports back through local broadcasts that swap in a new
 * Playlist instance. onStart binds the service and registers the receivers, and onStop unbinds,
 * unregisters and saves. Auto-play state is consumed once by whichever of setupAdapter or
 * onServiceConnected first sees both a playlist and a service. The context menu adds track info,
 * sharing, sound settings and cache downloads.
 */
package com.ixlevan.usaeasylistening;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio112764 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Station name resource used for the fallback share text; -1 means unset, and onCreate fills
	 * it from StationNames.getDefaultId.
	 */
	int appNameResId = -1;

	// Permissions.
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, remembers which sound type (1 ringtone, 2 notification,
	 * 3 alarm) and which track index a permission or write-settings request is for, so the request
	 * can be repeated once permission arrives; -1 means nothing is pending, and both are reset
	 * after every result.
	 */
	private int permissionTrackIndex = -1;

	// View controls related.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * View references are looked up lazily by the setters below; onStop and playTrack null
	 * titleView so the next call looks it up again, and updatePlaybackUi writes the service title
	 * only while titleView is null.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Misc UI related.
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle, restored in onCreate, and
	 * compared with the no_track string to decide whether a Stopped broadcast clears the title.
	 */
	private String statusText;
	/**
	 * ARGB tint for the control icons and labels; the starting value is replaced by
	 * applyToolbarColor as soon as onCreate runs.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * These flags gate both the context menu entries and the handling of their selections; as
	 * initialized here, only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * True when the track resources describe a playlist the manager must expand; it enables the
	 * refresh action, the save in onStop and the reload in onRestart, and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;

	// Playback list related.
	private Playlist playlist;
	/**
	 * Set only on a fresh launch that did not come from a notification; cleared after the first
	 * auto-play attempt, whether or not it played.
	 */
	private boolean autoPlayPending;

	// Screen and list orientation state save/restore related.
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	// Refresh action related.
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is inflated, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean refreshAvailable;

	// Track info dialog related.
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	// Track info retrieval state related.
	AudioItem pendingItem;
	/**
	 * The item whose info is being fetched and the task fetching it; showTrackInfo, the progress
	 * dialog's cancel listener and onDestroy clear them.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of a live stream whose stats lookup came back empty, so isNewTrackHtml skips fetching it
	 * again; volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	// Parent reachability checker.
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	// Playback related.
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Set when bindService is called so onStart does not bind twice before the connection arrives;
	 * onStop unbinds if either this or audioBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
	 * means none, and it wins over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so there is at most one registration of each.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast related.
	private LocalBroadcastManager localBroadcastManager;

	// Cache service and status related.
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private PlaylistLoader loadTask;
	/**
	 * Cancelled and dropped in onStop; its doInBackground reads the activity's playlist and
	 * services.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Current phase of the time label's blink; each blinkHandler tick shows or hides the label by
	 * this value and then flips it.
	 */
	private boolean blinkState = false;
	/**
	 * Each tick flips the time view between visible and invisible. Blinking is stopped for
	 * Playing, Preparing and Stopped, and started on Paused.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Handler bound to the thread that constructs the activity; dialog work from task callbacks is
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Mirrors the service position into the seek bar and time label, then reschedules itself one
	 * second later only while the service is playing, so a pause or stop ends the loop; a position
	 * of -1 shows "0:00". updatePlaybackUi starts the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Service connections.
	private ServiceConnection playlistConnection = new ServiceConnection() {
		// Runs when the bind started in onStart or playTrack completes; it refreshes the UI,
		// resumes the blink for a paused track of this playlist, reconciles which Playlist
		// instance the service holds, and then makes at most one auto-play attempt.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();

			audioBound = true;
			updatePlaybackUi();
			// When reconnecting to a paused service, blinking is started.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Check the playlist and service state and update them.
			if (playlist != null && audioService != null) {
				// An empty service gets this playlist without auto-play; a service already on the
				// same playlist keeps its instance and this activity adopts it, so the list shows
				// the service's current index and state; a service on another playlist is left
				// untouched.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Service doesn't have a playlist, just set it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Service has playlist and it's the one playing.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// Auto-play never interrupts playing audio or a paused track of this playlist: it
				// is allowed only when the service is stopped, or paused on a different playlist.
				// Example: service paused on this playlist gives false, so the flags below are
				// cleared without playing.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track index wins over a generic start at track 0; both flags are
				// cleared in either case so auto-play happens at most once per creation, whether
				// it runs here or in setupAdapter.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// Once the cache service is connected it is switched to the shared cache file, and this
		// activity's own cache file is handed to mergeAndDelete.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			audioCacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112764_cache.dat");
		}

		// Dropping loadTask on disconnect leaves no reference to it once the cache service is
		// gone.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			loadTask = null;
		}
	};

	// Classes.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles local broadcasts from the audio service; any broadcast is ignored unless the
		 * service's playlist is this activity's playlist, so events for another screen's playlist
		 * leave this UI alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Playing shows the pause button, stops the blink and makes the time label
					// visible again, since a blink may have left it hidden.
					case Playing:
						updatePlaybackUi();
						updateControlButtons(true);

						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused keeps the last time text but starts the blink to mark the paused
					// state.
					case Paused:
						updateControlButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					// Stopped resets progress and time to zero, restores the play button, and
					// clears the title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updateControlButtons(false);

						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing already shows the pause button and the service's now-playing text
					// while the track buffers, with the position reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);

						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws all rows so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek extra defaults to 0 when absent; the time label is updated even when no
				// seek bar exists in the layout.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text becomes the no_track string; while the service is
				// stopped, a non-empty text is replaced by an empty title unless the title already
				// shows no_track, so a stopped player does not show a stale title.
				String npText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				if (npText != null && npText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							npText = "";
						}
					}
				}
				else {
					npText = getString(R.string.no_track);
				}

				setTrackTitle(npText);
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
				// Error messages take the title slot; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives results from the playlist manager; a loaded or expanded playlist replaces the
		 * playlist field, takes the saved modes, is matched to the service's current item, and is
		 * handed to the adapter and, when selected, to the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Modes are read from preferences before the swap so the new instance inherits the
				// user's repeat and shuffle choices instead of the builder defaults.
				Playlist.RepeatMode repeatMode = readRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// Computed before the playlist field is replaced, because the comparison must use
				// the old instance: true when the service has no playlist or is on this activity's
				// playlist.
				boolean selected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get current playlist which will be the loaded playlist.
				Playlist currentPlaylist = Radio112764_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Update backing membership field to point to new instance.
					playlist = currentPlaylist;

					// Update the playlist and copy mode settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Migrate with the audio service.
					migrateServicePlaylist(playlist);

					// Update the adapter with new playlist.
					setupAdapter();

					// Save the playlist.
					savePlaylist();

					// Set playlist into service if selected.
					if (selected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// The UI refresh clears any blink, so it is restarted when the service is
					// paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
			else if ("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or skipped load falls back to building the playlist through an expand.
				expandPlaylist();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without a save here, since
				// expandPlaylist asks the manager to save after expanding, and without a UI
				// refresh; the spinner is hidden even when no playlist came back.
				Playlist.RepeatMode repeatMode = readRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				boolean selected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get current playlist which will be the expanded playlist.
				Playlist currentPlaylist = Radio112764_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Update backing membership field to point to new instance.
					playlist = currentPlaylist;

					// Update the playlist and copy mode settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Migrate with the audio service.
					migrateServicePlaylist(playlist);

					// Update the adapter with new playlist.
					setupAdapter();

					// Set playlist into service if selected.
					if (selected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra is a PlaylistStatus name and valueOf throws for any other
					// value; only an expand error stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the UI thread: unpins items whose files are
	 * gone, pins downloaded files that are present, resumes queued downloads and keeps playing
	 * states in step with the service. The activity field must be set before execute, since
	 * doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Radio112764 activity;

		@Override
		protected Object doInBackground(Object[] unused) {
			boolean activityStatusChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run, so a change during the run takes
				// effect on the next sync.
				boolean settingKeepDownloads = CacheSettings.isCacheEnabled();
				boolean settingResumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Current playlist matches the playlist in service?
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get current item if current playlist.
					AudioItem itemAsCurrent;
					if (isCurrentPlaylist) {
						itemAsCurrent = activity.audioService.getCurrentItem();
					}
					else {
						// For another playlist, every item is compared with AudioItem.empty()
						// rather than with the service's current item.
						itemAsCurrent = AudioItem.empty();
					}

					// Iterate playlist items until no longer active.
					int size = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel(true) in onStop ends
					// the loop between items.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(itemAsCurrent);

							// Check to see if item has cache entry.
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// Check to see if item is pinned ("downloaded" flag) or unpinned ("download" flag).
								if (cacheItem.downloaded) {
									// Check to see if item's file is present.
									boolean exists = false;
									if (settingKeepDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (!exists) {
										// Item's file is missing, change its status.
										activity.audioCacheService.setItemFlag(uri, false);
										activityStatusChanged = true;
									}
								}
								else  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If file is there set flag so that it isn't deleted.
									boolean exists = false;
									if (settingKeepDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (exists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									activityStatusChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items are restarted, but only
								// downloadable non-live items; PLAYING or STREAMING left on any
								// item other than the service's current one becomes STOPPED.
								if (settingResumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									// Kickstart queued item downloads.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										// Reset cache state for the item.
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										activityStatusChanged = true;
									}
								}
							}

							// The current item's cache state is set from the live service: playing
							// and streaming gives STREAMING, playing otherwise PLAYING, paused
							// PAUSED; any other service state skips the write via continue.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.audioCacheService.setItemStatus(uri, cacheState);
								activityStatusChanged = true;
							}
						}
					}
				}
				else {
					// Iterate playlist items until no longer active.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Check to see if item has cache entry.
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// Check to see if item is pinned ("downloaded" flag) or unpinned ("download" flag).
								if (cacheItem.downloaded) {
									// Check to see if item's file is present.
									boolean exists = false;
									if (settingKeepDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (!exists) {
										// Item's file is missing, change its status.
										activity.audioCacheService.setItemFlag(uri, false);
										activityStatusChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If file is there set flag so that it isn't deleted.
									boolean exists = false;
									if (settingKeepDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (exists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									activityStatusChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
				}
			}

			// The result tells onPostExecute whether any entry was changed.
			return new Boolean(activityStatusChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean statusChanged = (Boolean)result;
			// onPostExecute runs on the UI thread, so the adapter refresh happens here, and only
			// when something changed and the task was not cancelled.
			if (!isCancelled()) {
				// Update list item views if download status changed.
				if (statusChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Code.
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores track-info and refresh state, decides auto-play, and either
	 * starts a playlist load or builds the playlist from resources, unless the manager is already
	 * loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112764_activity_title);

		// The stub inflates the radio control layout; NO_ID lets the inflated view keep the id
		// from its own layout instead of the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when null and all route clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = StationNames.getDefaultId(this);
		}

		boolean havePendingTrackInfo = false;
		// Restores track-info fields and refresh state after recreation; a saved pendingItem means
		// a track info fetch was interrupted, and a saved title is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				havePendingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh creation, so a rotation does not start the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		boolean autoPlay = false;
		// Auto-play is requested only on a fresh start that did not come from a notification, so
		// reopening from the notification leaves playback alone.
		if (savedInstanceState == null && !fromNotification) {
			autoPlay = true;
		}
		autoPlayPending = autoPlay;

		// When no manager job is running, an expandable playlist is loaded from its saved file
		// with an age limit, and otherwise the playlist is built in memory from the resource
		// arrays.
		if (!Radio112764_PlaylistManager.isLoadingOrExpanding(this)) {
			// No expand or load in progress, check if the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112764_track_types, R.array.Radio112764_track_files);
			if (playlistExpandable) {

				// Make refresh action available.
				refreshAvailable = true;

				// Use a maximum age of one day unless track info is being shown or retrieved.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !havePendingTrackInfo) {
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}

				// Load playlist.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// No load or expand needed, use built-in playlist.

				// Create playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The in-memory playlist uses the built-in resource arrays, the saved shuffle
				// mode, repeat OFF and this class as owner; setupAdapter then shows it and may
				// auto-play.
				builder.path = "Radio112764/radio_playlist_485542_504518_112764";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio112764_track_files, R.array.Radio112764_track_titles, R.array.Radio112764_track_descriptions, R.array.Radio112764_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Create adapter.
				setupAdapter();
			}
		}
		else {
			// Load or expand in progress, retain state if new initial creation.
			if (savedInstanceState == null) {
				// Initial creation, set flags.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112764_track_types, R.array.Radio112764_track_files);
				refreshAvailable = playlistExpandable;
			}

			if (Radio112764_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The current display rotation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; their
	 * content is filled in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Track info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a later recreation does not bring
				// the dialog back.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3: {
				// Getting track info progress dialog.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears the pending item;
				// removeDialog makes the next showDialog(3) build a fresh dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog and after recreation, so the track info sections and the fetch
	 * started for dialog 3 follow the current fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty and hidden with GONE otherwise; the title alone falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleLabel != null) {
						titleLabel.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine= trackInfoView.findViewById(R.id.artist_line);
					TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistLabel != null) {
							artistLabel.setText(trackArtist);
							artistLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine= trackInfoView.findViewById(R.id.album_line);
					TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumLabel != null) {
							albumLabel.setText(trackAlbum);
							albumLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine= trackInfoView.findViewById(R.id.year_line);
					TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearLabel != null) {
							yearLabel.setText(trackYear);
							yearLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
					}

					View giTitleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View giTitleLine= trackInfoView.findViewById(R.id.shoutcast_line);
					TextView giTitleLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (giTitleHeading != null) {
							giTitleHeading.setVisibility(View.VISIBLE);
						}
						if (giTitleLine != null) {
							giTitleLine.setVisibility(View.VISIBLE);
						}

						if (giTitleLabel != null) {
							giTitleLabel.setText(trackShoutcast);
							giTitleLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (giTitleHeading != null) {
							giTitleHeading.setVisibility(View.GONE);
						}
						if (giTitleLine != null) {
							giTitleLine.setVisibility(View.GONE);
						}

						if (giTitleLabel != null) {
							giTitleLabel.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionLabel != null) {
							descriptionLabel.setText(trackDescription);
							descriptionLabel.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has been laid out;
							// trackInfoScrollY is the restored offset, or 0 after showTrackInfo.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starting the fetch here means it restarts whenever the progress dialog is prepared,
			// including after recreation with pendingItem restored from the bundle.
			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams get listener stats fetched from their URI unless that URI is
					// lastBadHtml; an empty result records the URI there, so the next request
					// shows the dialog at once with empty stats.
					if (item.type.isLiveStream()) {
						String lastHtml = item.uri;
						if (isNewTrackHtml(lastHtml)) {
							// Remember in case retrieval fails.
							pendingItem = item;

							ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {
								@Override
								public void onLoaded(ListenerStats stats) {
									if (stats == ListenerStats.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, stats);
								}
							};

							// Kick off track info retrieval task.
							ListenerStatsTask task = new ListenerStatsTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							// Same html, re-show the dialog.
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else {
						// Remember in case retrieval fails.
						pendingItem = item;

						// For files and streams, fillTrackInfo is given empty stats, so the dialog
						// shows the item's own title and description once the task calls back.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								final ListenerStats stats = ListenerStats.empty();
								showTrackInfo(item, stats);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;

							try {
								String basePath = item.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty. Example: folder "tracks" and URI "a.mp3" open
								// "tracks/a.mp3".
								String assetFolder = playlist != null ? playlist.folder : null;
								String path;
								if (assetFolder != null && !"".equals(assetFolder)) {
									path = assetFolder + "/" + basePath;
								}
								else {
									path = basePath;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);

								// Kick off track info retrieval task.
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								// When the asset cannot be opened, the pending state is cleared
								// and the dialog is still shown, posted so it runs after the
								// current prepare call returns.
								final AudioItem safeItem = item;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(safeItem, ListenerStats.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;

							// Kick off track info retrieval task.
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so removal of the progress
					// dialog is posted to run after the current show completes.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Keeps share as a visible action with its icon, keeps refresh only when refreshAvailable, and
	 * applies a spinner requested before the menu existed now that the item can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items not marked handled are also passed to the superclass; the shuffle items never set
	 * handled, and the repeat items set it only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.refresh) {
			// The scroll position and playlist state are saved before the expand replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();

			// Analytics data not supported.
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (item.getItemId() == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (item.getItemId() == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (item.getItemId() == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (item.getItemId() == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (item.getItemId() == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (item.getItemId() == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (item.getItemId() == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		else if (item.getItemId() == R.id.share) {
			// Share the current "listening to" info, from the service if a track is loaded, else from the playlist.
			String listeningTo = "";
			// Share text prefers the service's now-playing title plus the item URI for remote
			// items, then the playlist's current item, and finally the station name.
			if (audioService != null && audioService.hasTrack()) {
				// Use current title.
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, currentTitle);
				}

				// Add URI if the item shows it.
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				listeningTo = formatListeningTo(item2);
			}

			// If still empty make something up.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);

			handled = true;
		}

		if (!handled) {
			boolean consumed = super.onOptionsItemSelected(item);
			if (consumed) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the pending fetch item, the track-info fields and the refresh state; the dialog scroll
	 * offset is read from the view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

		outState.putBoolean("NeedRefreshAction", refreshAvailable);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service with a START intent carrying player type 3, registers the three
	 * local receivers, and refreshes the playback UI; BIND_AUTO_CREATE creates the service when it
	 * is not running.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Get service started and bound to this activity.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playlistConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// LocalBroadcastManager delivers only broadcasts sent within this process; these
			// receivers listen between onStart and onStop.
			IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * On returning to an expandable playlist, an EXPANDED status triggers a fresh expand and a
	 * SAVED status reloads the file if it is older than 86,400,000 ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio112764_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload if older than one day.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves list position and playlist state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// configChanging is set here and cleared in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds, unregisters the receivers and drops cached views so they are looked up again
	 * on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio112764_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service if bound or a bind is still pending.
		if (audioBound || bindRequested) {
			// Unbinding while a bind is still pending also cancels that bind, so both flags are
			// reset here.
			unbindService(playlistConnection);
			audioBound = false;
			bindRequested = false;
		}

		// Unregister receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Request codes 1 to 3 are the sound types passed to requestPermissions by
	 * requestRingtoneAndSet; a grant applies that type to the remembered track, and the remembered
	 * request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// Notification sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// Alarm sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * A background color of -1 means no swatch color, so the controls keep their background and
	 * only the text color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout mediaControlView = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControlView != null) {
				mediaControlView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	/**
	 * A textColor of -1 takes the text color of the toolbar theme; secondaryColor is derived from
	 * primaryColor through the same theme, and the play, pause and stop icons and both labels are
	 * tinted with primaryColor.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(primaryColor);
		}

		TextView timeLabel = (TextView)findViewById(R.id.time_current);
		if (timeLabel != null) {
			timeLabel.setTextColor(primaryColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands this playlist to the service and starts the track at the playlist's current
	 * index; prev and next go through the service only while it plays this playlist, otherwise
	 * they just move the local selection; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hand the playlist to the service.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Send action.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int positionIndex = 0;
				if (playlist != null) {
					positionIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", positionIndex);
				playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				// Analytics data not supported.
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Send action.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Send action.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else  {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else  {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = readRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		// Play the item.
		playTrack(index);

		// Analytics data not supported.
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the track position and group ids carry the action, matching
	 * onCreateItemContextMenu; group 6 opens track info, 1 to 3 set sounds, 4 shares, and 11 to 19
	 * are cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						// Set as ringtone.
						if (ringtoneAllowed) {
							// Without write-settings access, the system settings screen is opened
							// first and onActivityResult repeats the request.
							if (canWriteSettings()) {
								requestRingtoneAndSet(1, position);
							}
							else {
								requestWriteSettings(1, position);
							}
							return true;
						}
						break;

					case 2:
						// Set as notification sound.
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestRingtoneAndSet(2, position);
							}
							else {
								requestWriteSettings(2, position);
							}
							return true;
						}
						break;

					case 3:
						// Set as alarm sound.
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestRingtoneAndSet(3, position);
							}
							else {
								requestWriteSettings(3, position);
							}
							return true;
						}
						break;

					case 4:
						// Share.
						if (shareAllowed) {
							Intent shareIntent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String listeningToIt = formatListeningTo(audioItem);
									if (listeningToIt.length() == 0) {
										listeningToIt = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToIt);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;

					default:
						// A break here only leaves this inner switch and falls through to the
						// analytics calls and return true, while the return statements skip them.
						switch (groupId) {
							case 11: {
								// Download and play.
								if (playlist != null) {
									AudioItem item2 = playlist.getItem(position);
									if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
										// Request notification ID to correlate the autoplay later.
										int notificationId = RequestCodes.next();

										// Get playlist.
										Playlist itemPlaylist = playlist;

										// Create intent for the autoplay of media file when downloaded.
										String expectedTitle = item2.title;

										// Build the intent.
										Intent autoplayIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
										autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
										autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
										if (itemPlaylist != null) {
											autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", itemPlaylist.id);
										}
										autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112764_PlaylistManager.getActionPrefix());

										// Add expected title if provided.
										if (expectedTitle != null && !expectedTitle.isEmpty()) {
											autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", expectedTitle);
										}

										// Create additional activity-specific intent for making sure playlist is loaded for autoplay.
										Intent playlistIntent = Radio112764_PlaylistManager.createLoadIntent(this, "Radio112764_playlist.json");
										autoplayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

										// Create pending intent for the autoplay.
										PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
										if (pendingIntent != null) {
											// Request content download.
											if (audioCacheService != null) {
												audioCacheService.download(item2.uri, false, true, pendingIntent);
												break;
											}

											Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
											downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);

											startService(downloadIntent);
											break;
										}

										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								return true;
							}

							case 12: {
								// Download only.
								if (playlist != null) {
									AudioItem item2 = playlist.getItem(position);
									if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.downloadFile(item2.uri);
											return true;
										}

										Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								return true;
							}

							case 13: {
								// Cancel download.
								if (playlist != null && audioCacheService != null) {
									AudioItem item2 = playlist.getItem(position);
									if (item2 != null) {
										audioCacheService.cancelDownload(item2.uri);
										return true;
									}
								}
								return true;
							}

							case 14:
							case 15:
								// Play.
								playTrack(position);
								break;

							// Only acts when the position is the current item of the playlist the
							// service is playing; it then sends the pause action.
							case 16: {
								// Resume or pause the current item.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);

									// Send action.
									Intent resumeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(resumeIntent);
									return true;
								}
								return true;
							}

							case 17: {
								// Stop the current item.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);

									// Send action.
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
								return true;
							}

							case 18: {
								// Replay from the start.
								int flags = 0;
								if (audioService != null && playlist != null) {
									// Check if item is current item in playlist.
									boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
									if (isCurrentIndex) {
										audioService.playerType = 3;
										audioService.setAutoPlay(false);

										// Clear the current playback.
										audioService.stopPlayback();

										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getUri(position), 0);
										}

										// Set flag saying restarting from position 0.
										flags |= 1;
									}
									else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(position), 0);
										flags |= 1;
									}

									if ((flags & 1) != 0) {
										// Data was cleared: Update the UI.
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							}

							case 19: {
								// Delete from cache.
								if (playlist != null) {
									AudioItem item2 = playlist.getItem(position);
									if (item2 != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteFromCache(item2.uri);
											return true;
										}

										Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
										startService(deleteIntent);
										return true;
									}
								}
								return true;
							}

							default:
								return super.onContextItemSelected(item);
						}

						// Analytics data not supported.
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
				}
			}
			else if (playlist != null) {
				// Track info.
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					item2.type.isLiveStream();
					pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Adds entries for a valid position only, using the group ids that onContextItemSelected
	 * expects; the ringtone entry also needs isNonGsmPhone to return true.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					if (isNonGsmPhone()) {
						contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Utility methods.
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112764_activity_title);
	}

	/**
	 * Returns "radio_event": the type lowercased plus "_event".
	 */
	private static String getAnalyticsEvent() {
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Cancels any info fetch and stops the blink before the activity is torn down, and drops the
	 * service reference so no later callback uses it.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (blinkHandler != null) {
			blinkHandler.stop();
		}

		super.onDestroy();
	}

	/**
	 * Request code 50 comes from requestWriteSettings; if access is now granted the remembered
	 * sound request is repeated, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Repeat the request for the sound type.
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestRingtoneAndSet(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the banner again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout2 = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout2);
	}

	/** Saves current scroll position and playlist state. */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes, separate from the per-activity
	 * file that savePlaybackState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing value gives OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
		return savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
	}

	/**
	 * A saved shuffle mode wins; otherwise the current playlist's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Returns true when the device has phone hardware. */
	private boolean isNonGsmPhone() {
		// Also returns true when no TelephonyManager is available.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null is never new; example: with lastBadHtml equal to the item URI the result is false and
	 * no fetch starts.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The pause button shows only while playing this activity's playlist, and play shows
	 * otherwise; the stop button is not changed.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean canStopAndPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canStopAndPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canStopAndPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the label is missing, so the saved state still holds the
		// latest title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Hands the manager an empty playlist plus the resource ids to expand it from, saving to the
	 * JSON file afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The
	 * local playlist hides the field, which keeps the old list until that broadcast.
	 */
	private void expandPlaylist() {
		// Create intent for the expand.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112764_PlaylistManager.class);

		// Create playlist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio112764/radio_playlist_485542_504518_112764";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();

		// The manager reads the playlist through this shared setter, so it must be set before
		// startService.
		Radio112764_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112764_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112764_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112764_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112764_track_types);

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112764_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expand.
		startService(intent);

		// Show spinner.
		showRefreshSpinner();
	}

	private void savePlaylist() {
		// Saves the activity's current playlist to the JSON file through the manager, which reads
		// it from setCurrentPlaylist.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.action.SAVE", null, this, Radio112764_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112764_playlist.json");

		Radio112764_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Create intent for the load.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112764.PlaylistManager.action.LOAD", null, this, Radio112764_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112764_playlist.json");

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * With the menu item present the spinner starts now and nothing is left pending; otherwise
	 * refreshSpinning records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean startSpinning = true;
		if (refreshMenuItem != null) {
			startSpinning = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshSpinning = startSpinning;
	}

	/**
	 * Collapses the spinner if it is on screen and clears any pending request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Moves the playlist selection first, then asks the service to play that index; nothing is
	 * sent without a bound service or an adapter item at the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Tell service about the playlist and start it up.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the cached title view lets updatePlaybackUi write the new track's title.
			titleView = null;

			if (!audioBound) {
				bindRequested = true;
				// When not yet bound, the play intent also serves as the bind intent, and
				// onServiceConnected finishes the UI update.
				bindService(intent, playlistConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Needs mounted external storage; live streams are refused, and a ringtone is refused when
	 * isNonGsmPhone returns false; otherwise SetRingtoneService gets the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAudioAsType(int index, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult maps it
	 * back; when the permission is already granted the sound is set at once and the remembered
	 * request is cleared.
	 */
	private void requestRingtoneAndSet(int type, int index) {
		// Remember the type and index.
		permissionRequestCode = type;
		permissionTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog requests the permission on OK and drops the remembered request
			// on cancel or dismiss.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio112764.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}

		// Set the audio file as the correct type (ringtone, notification, alarm).
		switch (type) {
			case 1:
				setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAudioAsType(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Reset the type and index.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package; the outcome is handled in
	 * onActivityResult under request code 50.
	 */
	private void requestWriteSettings(int type, int index) {
		// Remember type.
		permissionRequestCode = type;
		permissionTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog switch to the handler so it runs on
	 * the handler's thread whichever thread called back: the progress dialog is removed, the
	 * fields are filled and dialog 2 is shown from the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stats count only when they are not the shared empty instance. Example: title "Station" and
	 * song "Tune" give "Station", two line separators, "Tune", and the shoutcast section lists
	 * status, listeners, peak, maximum and bitrate. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastText;
		if (stats != null && stats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		}
		else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Matches a replacement playlist to the service's current item before the service gets it; a
	 * service playlist that is neither equal to the playlist field, which callers have already set
	 * to newPlaylist, nor the same playlist is left untouched.
	 */
	private void migrateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the service's current item in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Update the service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only while the service plays this playlist: shows the position or "0:00", starts the
	 * one-second progress loop while playing, and sets the play and pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter once and later just swaps its playlist, restores the saved scroll
	 * position, and makes the auto-play attempt under the same rules as onServiceConnected.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		// Recreate adapter?
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112764));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Read saved position in list.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Do auto-play (or re-play if intent says it is different).
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameInstances = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameInstances)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean sameInstances = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameInstances)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the preferences, so readRepeatMode
	 * returns it after a reload.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set the service mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the playlist mode.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's, which may be
	 * different instances, and saves it for getPlaybackMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set the playlist mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Set the mode of the service's playlist.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Remember the mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so repeated mode taps replace the text instead of queuing toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager sound types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Builds the share text from the item. For example, title "Song" with artist "A" and year
	 * "1999" gives "Song (A, 1999)", then the item URI if it shows one. An empty title falls back
	 * to the URI. The result is wrapped in the listening_to string, or is empty without any text.
	 */
	private String formatListeningTo(AudioItem audioItem) {
		String listeningTo = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song" with only album "B" gives "Song (B)"; with none of artist,
				// album or year the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Add URI if the item shows it.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}
			}
			else {
				// Title was empty, use the URI.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
				else {
					title = "";
				}
			}

			listeningTo = title;
		}

		// Example: text "Song (A)" gives the listening_to string formatted with it; an empty text
		// gives "" so callers can fall back to the station name.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Clears the pending item and task without touching any dialog.
	 */
	void resetTrackInfo()  { pendingTask = null; pendingItem = null; }
	/**
	 * Resets the stored dialog scroll offset to the top.
	 */
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
