/*
 * Shows a station's playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, updating the title, time, seek bar and play/pause buttons from the service's
 * local broadcasts. The playlist is built at once from resource arrays or requested from
 * Radio112760_PlaylistManager, which answers through PlaylistManagerReceiver; the list itself
 * passes through the manager's static current-playlist slot, not in intents. onStart binds the
 * service and registers the receivers, and onStop saves when needed, unbinds and unregisters them.
 * isPlaybackActive, true when the service holds the same list as `playlist`, gates the service
 * broadcasts and UI refreshes. Menus add track info dialogs, sharing, downloads and ringtone
 * setting behind permission prompts.
 */
package com.ixlevan.usaeasylistening;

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

/**
 * An activity that lists the tracks of the station's playlist and controls
 * their playback through the AudioService.
 */

public class Radio112760 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable passes this activity and "material" to it and
	 * returns its answer.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * Set in onCreate, before onStart registers the three receivers on it and onStop unregisters
	 * them, so the receivers only see broadcasts sent within this process through
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until playbackConnection connects and again after onDestroy; most callers test it, and
	 * those that do not first call isPlaybackActive, which is false while it is null.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; while it is null, the download, delete and download-and-play
	 * menu actions start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The three receiver fields are null whenever their receiver is not registered: onStart
	 * creates and registers a receiver only when its field is null, and onStop unregisters it and
	 * clears the field, so no receiver is registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop; its doInBackground reads the task's `activity` field, which
	 * must be set before execute.
	 */
	private PlaylistSyncTask metadataTask;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Cleared in onStop and after playTrack so the next setTrackTitle looks the view up again;
	 * refreshPlaybackUi also takes null here as the signal to reload the title from the service.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown by the track info dialog (id 2); onPrepareDialog
	 * copies them into its views, and onSaveInstanceState writes them out so a recreated activity
	 * shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station chosen yet; onCreate then takes StationNames.getDefaultId, and the value
	 * is later passed to StationNames.getName for the share-text fallback.
	 */
	int themeColor = -1;
	/**
	 * Track whose details are being fetched behind the progress dialog (id 3); onPrepareDialog
	 * reads it to start the fetch, it is saved as "GettingTrackInfo", and it is cleared when the
	 * fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataLoader;
	/**
	 * Uri of the last live stream whose listener-stats request reported an error; isNewBadHtml
	 * compares against it so that uri goes straight to the dialog with empty stats instead of
	 * being requested again.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	/**
	 * Both text colours are replaced by applyToolbarColors, which onCreate calls before any
	 * control is tinted.
	 */
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop, while
	 * bindRequested is set as soon as bindService is called. Testing both stops onStart from
	 * binding twice while a connection is still pending and lets onStop unbind in that window too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onStop saves through the manager and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not opened from the notification; consumed once by whichever of
	 * playbackConnection or updateRecyclerAdapter first sees both a playlist and a bound service.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshProgressShown records a request to show refresh progress made before the menu item
	 * existed; onCreateOptionsMenu applies it once refreshMenuItem is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressShown;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * These flags gate both the context-menu entries added by onCreateItemContextMenu and the
	 * matching branches of onContextItemSelected; as declared, only sharing is enabled.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * -1 means nothing pending. They hold the requested sound type (1 ringtone, 2 notification, 3
	 * alarm, matching the context-menu groups) and the playlist position while a permission dialog
	 * or the write-settings screen is open.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Position from the intent's "AutoPlayTrack" extra, -1 for none; it takes priority over
	 * autoPlayPending and is reset after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Visibility that the blink runnable applies on its next tick, flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * True while the track info dialog should be shown; saved across recreation, cleared by the
	 * dialog's OK and cancel, and checked before the dialog is filled.
	 */
	boolean showingTrackInfo;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * List shown by the adapter. It is replaced by lists from the playlist manager and by the
	 * service's own instance when the service already holds the same list, so both then share one
	 * current index and state.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheServiceConnection;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private boolean cacheBound;
	/**
	 * Reused by showToast so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity, so it posts to the main looper; the info-task callbacks post
	 * their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * On connect the service reference is taken, the UI refreshed and blinking resumed if paused,
	 * then the playlists are reconciled and any pending autoplay runs; autoplay waits for this
	 * because playTrack needs the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The reference can be null, so everything below rechecks audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Get the service's status immediately
			refreshPlaybackUi();

			if (audioService != null && isPlaybackActive())
			{
				// Blink the time while the service is paused
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Three cases: the service holds the same non-empty list, which is adopted; it
				// holds nothing or an empty list, so ours is handed over; or it holds a different
				// non-empty list, which is left alone so its playback is not replaced.
				Playlist sourcePlaylist = audioService.getPlaylist();
				if (sourcePlaylist != null && sourcePlaylist.size() != 0)
				{
					// Take over the service's playlist if it is the same list
					if (playlist.isSamePlaylist(sourcePlaylist))
					{
						playlist = sourcePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(sourcePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Autoplay may start only when the service is stopped, or paused on another list.
				// For example, a service paused on this same list keeps its paused track, and one
				// playing anything is not interrupted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					// A specific track was requested in the intent
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					// Both flags are cleared even when canAutoPlay is false, so a request is tried
					// at most once; updateRecyclerAdapter checks the same flags.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its last value; only the flag drops, and bindRequested stays set
			// so onStop still unbinds.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Once set, the cache menu actions call this instance directly instead of starting the
			// service with an intent.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112760_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Cleared together with the flag so nothing keeps the lost connection.
			cacheServiceConnection = null;
		}
	};
	/**
	 * Each tick applies blinkVisible to the time view and flips it, so the elapsed time blinks
	 * while paused; callers that stop the timer set the view VISIBLE again, since it may have
	 * stopped on an invisible tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position, updates the seek bar when present and the time text, and reposts
	 * itself after 1000 ms only while the service is playing, so polling ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// -1 means the service has no position; the text then shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Reposts through whichever view exists; View.postDelayed runs the runnable on
					// the main thread after 1000 ms.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Broadcast Receiver for anything coming from the AudioService
	 * Service->Activity broadcasts are currently limited to these intents:
	 * com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED
	 * com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED
	 * com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED
	 * com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED
	 * com.ixlevan.usaeasylistening.broadcast.ERROR
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentString;
			AudioService.PlaybackState state;

			intentString = intent.getAction();
			// Broadcasts are ignored unless the service holds the same list as this screen, so
			// playback of another list leaves this UI untouched.
			if (!isPlaybackActive())
				return;
			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(intentString))
			{
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws IllegalArgumentException for any other text and NullPointerException when
				// it is missing.
				state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE"));
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
				switch (state)
				{
					// Preparing shows the pause button, stops any blink and resets the position to
					// 0:00 before playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text; for
						// example, a track name becomes empty on stop, while no_track stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// refreshPlaybackUi restarts the progress updater, which stopped reposting
						// while the service was not playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blink timer, which the Preparing, Stopped and Playing
						// cases stop.
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}
				// Rows are redrawn after any state change so their icons reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentString))
			{
				String nowPlayingText;

				nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text is blanked when the
				// service is stopped and the title is not no_track, matching the clearing in the
				// Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(intentString))
			{
				int seekPosition;

				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(intentString))
			{
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(intentString))
			{
				// Errors appear in the title; a missing message leaves the title unchanged.
				String errMsg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (errMsg != null)
					setTrackTitle(errMsg);
			}
		}
	}

	/**
	 * Broadcast Receiver for anything coming from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast Receiver for anything coming from the SetRingtoneService
	 * Service->Activity broadcasts are currently limited to these intents:
	 * com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET
	 * com.ixlevan.usaeasylistening.SetRingtoneService.ERROR
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentString;

			intentString = intent.getAction();
			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(intentString))
			{
			}
			else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(intentString))
			{
			}
		}
	}

	/**
	 * Broadcast Receiver for anything coming from the Radio112760_PlaylistManager
	 * Service->Activity broadcasts are currently limited to these intents:
	 * com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_LOADED
	 * com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
	 * com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_SAVED
	 * com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_EXPANDED
	 * com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.ERROR
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentString;

			intentString = intent.getAction();
			// LOADED and EXPANDED are handled alike: the new list replaces `playlist` with the
			// current repeat and shuffle modes carried over, is matched to the service and shown.
			// LOADED also saves the list and refreshes the playback UI.
			if ("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentString))
			{
				boolean checkCurrent = false;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				// Decided before `playlist` is replaced: the test compares the service's list with
				// the old list, and after the swap it would compare against the new one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					checkCurrent = true;
				repeatMode = getPlaylistRepeatMode();	// Save current settings
				shuffleMode = getPlaylistMode();
				// The manager hands the list over through this static slot, not through the
				// intent.
				loadedPlaylist = Radio112760_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before updateRecyclerAdapter selects the service's current track in
					// the new list before the adapter shows it and before pending autoplay is
					// checked.
					syncPlaylistWithService(playlist);
					updateRecyclerAdapter();
					savePlaylist();
					if (checkCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Blinking resumes when the service turns out to be paused on the refreshed
					// list.
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentString))
			{
				// A failed load falls back to expanding from the resource arrays, which also shows
				// refresh progress.
				expandPlaylist();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentString))
			{
				boolean checkCurrent = false;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					checkCurrent = true;
				repeatMode = getPlaylistRepeatMode();	// Save current settings
				shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio112760_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updateRecyclerAdapter();
					// No save here, since expandPlaylist asks the manager to save after expanding.
					if (checkCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden even when no list was returned.
				hideRefreshProgress();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentString))
			{
			}
			else if ("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.ERROR".equals(intentString))
			{
				String statusString;
				PlaylistStatus playlistStatus;

				// The status extra uses the generic PlaylistManager prefix, unlike the
				// Radio112760-specific action names.
				statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The extra must name a PlaylistStatus constant; valueOf throws on any other
					// text.
					playlistStatus = PlaylistStatus.valueOf(statusString);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only an expand error hides the refresh progress, matching
							// expandPlaylist, which showed it.
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * An asynchronous task to sync the cache status of the playlist's
	 * tracks with the AudioCacheService.
	 */
	final class PlaylistSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio112760 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			CacheItem cacheFlags;
			String uri;
			boolean updated = false;
			boolean currentTrack;
			boolean mediaExists;
			boolean cleanupEnabled;
			boolean queued;
			boolean currentPlaylist;
			AudioItem currentMetadata;
			AudioItem sourceMetadata;
			CacheItem.CacheState cacheState;

			// Without both a playlist and a bound cache service nothing is changed and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When caching is disabled mediaExists is false for every entry, so downloaded
				// flags are cleared and DOWNLOADED states are reset to NONE.
				cleanupEnabled = CacheSettings.isCacheEnabled();
				queued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// currentTrack is only used together with currentPlaylist, so when the service
					// plays another list no track counts as current.
					currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (currentPlaylist)
						currentMetadata = activity.audioService.getCurrentItem();
					else
						currentMetadata = AudioItem.empty();
					// The loop also stops early once the task is cancelled.
					for (int search = 0, playlistCount = activity.playlist.size(); search < playlistCount && !isCancelled(); search++)
					{
						sourceMetadata = activity.playlist.getItem(search);
						if (sourceMetadata == null)
							continue;
						uri = sourceMetadata.uri;
						currentTrack = sourceMetadata.isSameAs(currentMetadata);
						if (activity.audioCacheService.hasEntry(uri))
						{
							cacheFlags = activity.audioCacheService.getCacheItem(uri);
							// Example: an entry flagged downloaded whose file was deleted gets its
							// flag cleared; an entry in DOWNLOADED state without the flag gets the
							// flag back if the file exists, or state NONE if not.
							if (cacheFlags.downloaded)	// Playlist track is flagged as downloaded
							{
								// True only with caching enabled, a non-empty file name and the
								// file present at its cache path.
								mediaExists = (cleanupEnabled && activity.audioCacheService != null && cacheFlags.fileName != null && cacheFlags.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheFlags.fileName)).exists());
								if (!mediaExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheFlags.state == CacheItem.CacheState.DOWNLOADED)	// But the flag is off
							{
								mediaExists = (cleanupEnabled && activity.audioCacheService != null && cacheFlags.fileName != null && cacheFlags.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheFlags.fileName)).exists());
								if (mediaExists)
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								updated = true;
							}
							cacheState = cacheFlags.state;
							// Queued tracks are downloaded here only when auto-download is on and
							// the track is downloadable and not a live stream.
							if (queued && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Download queued tracks that aren't streams
								if (sourceMetadata.isDownloadable() && !sourceMetadata.type.isLiveStream())
									activity.audioCacheService.downloadFile(sourceMetadata.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING))
							{
								if (!currentPlaylist || !currentTrack)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current track's state is rewritten from the service on every run,
						// which also marks the result updated.
						if (currentPlaylist && currentTrack)
						{
							// Update the status in the cache database
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; play states are left as
					// they are.
					for (int search = 0, playlistCount = activity.playlist.size(); search < playlistCount && !isCancelled(); search++)
					{
						sourceMetadata = activity.playlist.getItem(search);
						if (sourceMetadata == null)
							continue;
						uri = sourceMetadata.uri;
						if (activity.audioCacheService.hasEntry(uri))
						{
							cacheFlags = activity.audioCacheService.getCacheItem(uri);
							if (cacheFlags.downloaded)
							{
								mediaExists = (cleanupEnabled && activity.audioCacheService != null && cacheFlags.fileName != null && cacheFlags.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheFlags.fileName)).exists());
								if (!mediaExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheFlags.state == CacheItem.CacheState.DOWNLOADED)	// But the flag is off
							{
								mediaExists = (cleanupEnabled && activity.audioCacheService != null && cacheFlags.fileName != null && cacheFlags.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheFlags.fileName)).exists());
								if (mediaExists)
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService;

				cacheService = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated;

			updated = (Boolean)result;
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView is set up before any playlist reaches updateRecyclerAdapter, and saved state is
	 * restored before the playlist decision, which reads showingTrackInfo and savedShowState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String className;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112760_activity_title);

		// Setup optional playback controls container
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(-1);
			// If inflation yields nothing, the stub is hidden.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each control may be missing from the layout, so each lookup and listener is guarded.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = StationNames.getDefaultId(this);

		// Get previous dialog state
		boolean savedShowState = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
			// exactly as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				savedShowState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// refreshProgressShown is restored so the refresh progress reappears once the menu is
			// created.
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if a track has been selected. Autoplay only on a fresh start
		// that didn't come from the notification.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// While the manager is still loading or expanding, no new request is made; its result
		// arrives through PlaylistManagerReceiver.
		if (!Radio112760_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112760_track_types, R.array.Radio112760_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 86400000L;	// 24 hours
				// With a dialog showing or pending, zero is passed instead of one day.
				if (showingTrackInfo || savedShowState)
					maxAge = 0L;
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// Create the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist builds its placeholder with the same path, source, modes and
				// owner class; the two must stay in step.
				expander.path = "Radio112760/radio_playlist_485542_504518_112760";
				expander = expander.addTracks(this, R.array.Radio112760_track_files, R.array.Radio112760_track_titles,
									 R.array.Radio112760_track_descriptions, R.array.Radio112760_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				className = getClass().getName();
				expander.ownerClassName = className;
				// Built synchronously, so the adapter is set at once; autoplay then waits for the
				// service connection.
				playlist = expander.build();
				updateRecyclerAdapter();
			}
		}
		else
		{
			// After recreation the restored flags are kept; a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112760_track_types, R.array.Radio112760_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown again when an expansion started earlier is still running.
			if (Radio112760_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume rocker will adjust the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad banner
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 selects the toolbar theme's text colour.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows a track's details and dialog 3 is an indeterminate progress dialog shown
		// while they are fetched.
		switch (id)
		{
			case 2:	// Dialog to show information about the current track
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(Radio112760.this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Radio112760.this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK and on cancel stops the dialog from being filled
						// or restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds a new one; removal happens only when a
						// loader exists.
						if (metadataLoader != null)
						{
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		// showDialog calls this before each display, so for dialog 3 a new fetch starts every time
		// it is shown, including after recreation when pendingTrack was restored.
		super.onPrepareDialog(id, dialog);

		AudioItem audioItem;

		switch (id)
		{
			case 2:
				// Fills the dialog only while it should be visible. Each section after the title
				// follows one rule: a non-empty value shows its heading, divider and text, while
				// an empty or null one hides all three.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText;
					TextView artistText;
					View artistHeading;
					View artistLine;
					TextView albumText;
					View albumHeading;
					View albumLine;
					TextView yearText;
					View yearHeading;
					View yearLine;
					TextView shoutcastText;
					View shoutcastHeading;
					View shoutcastLine;
					View descriptionHeading;
					View descriptionLine;
					TextView descriptionText;

					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows track_has_no_title.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position. The view has to be visible before scrolling
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				audioItem = pendingTrack;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())	// If this is a stream
					{
						// A stream with a null uri or the last uri that failed skips the request
						// and shows its dialog with empty stats; any other stream is queried with
						// ListenerStatsTask.
						if (isNewBadHtml(audioItem.uri))
						{
							pendingTrack = audioItem;
							final AudioItem streamItem = audioItem;
							ListenerStatsTask streamTask = new ListenerStatsTask(new ListenerStatsTask.LoadCallback()
							{
								public void onLoaded(ListenerStats stats)
								{
									showTrackInfoDialog(streamItem, stats);
								}

								public void onError(String url, int errorCode)
								{
									// Only the failed uri is recorded, so the next request for it
									// takes the empty-stats path.
									lastBadHtml = streamItem.uri;
								}
							});
							metadataLoader = streamTask;
							streamTask.execute(audioItem.uri);
						}
						else
						{
							showTrackInfoDialog(audioItem, ListenerStats.empty());
						}
					}
					else	// Read the info from the file's tags
					{
						pendingTrack = audioItem;
						final AudioItem fileItem = audioItem;
						TrackInfoCallback metadataResponder = new TrackInfoCallback()
						{
							public void onTrackInfo(final TrackInfo info)
							{
								// A null info gives null fields, so the title falls back to the
								// item's own title and the other tag sections hide.
								final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
								// Cleared before posting so no fetch appears to be running while
								// the dialogs are switched.
								metadataLoader = null;
								pendingTrack = null;
								if (mainHandler != null)
								{
									// The dialog switch is posted through mainHandler so it runs
									// on the main looper whatever thread calls back.
									mainHandler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
											if (title != null && title.length() > 0)
												trackInfoTitle = title;
											else
												trackInfoTitle = fileItem.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											// An empty stream-stats section keeps that section
											// hidden for files.
											trackInfoShoutcast = "";
											trackInfoDescription = fileItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (audioItem.isAsset())
						{
							try
							{
								AssetInfoTask localTask;
								AssetFileDescriptor mediaFd;
								String mediaPath;
								String mediaFile;
								String mediaFolder;

								localTask = new AssetInfoTask(metadataResponder);
								metadataLoader = localTask;
								mediaFile = audioItem.uri;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "music" and uri "a.mp3" open "music/a.mp3",
								// and with no folder just "a.mp3".
								mediaFolder = playlist != null ? playlist.folder : null;
								if (mediaFolder != null && !"".equals(mediaFolder))
									mediaPath = mediaFolder + "/" + mediaFile;
								else
									mediaPath = mediaFile;
								mediaFd = getAssets().openFd(mediaPath);
								localTask.execute(mediaFd);
							}
							catch (IOException e)
							{
								// When openFd fails, the fetch state is cleared and the progress
								// dialog removed, and no info is shown.
								e.printStackTrace();
								metadataLoader = null;
								pendingTrack = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							// Non-asset tracks are read from their uri by StreamInfoTask.
							StreamInfoTask fileTask = new StreamInfoTask(metadataResponder);
							metadataLoader = fileTask;
							fileTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// With nothing to fetch the progress dialog is removed at once.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written only when a fetch is pending, because onCreate treats the key's presence as a
		// pending dialog.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured and written only while the dialog shows; otherwise
		// onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Stored under "StartProgressWhenActionReady", the key onCreate reads back into
		// refreshProgressShown.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Play hands the playlist to the service and starts its play action at the current index;
	 * pause and stop only forward actions. Prev and next go through the service only when it plays
	 * this list, otherwise they move the selection locally.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		Intent intent = null;
		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// The intent is addressed to the bound service's class with the action name
					// the service reports.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// isPlaybackActive is false while audioService is null, so the dereference below
				// is guarded.
				if (isPlaybackActive())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move the selection in the playlist without the service
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlaybackActive())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move the selection in the playlist without the service
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getPlaylistRepeatMode())
				{
					case OFF:
						setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the playlist position;
		// onContextItemSelected reads both back. Entries are added only for a valid position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem;

			audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as the flag.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the position set in onCreateItemContextMenu; -1 marks entries for the
		// whole list, which go to the superclass.
		int position = item.getItemId();
		Intent intent = null;
		AudioItem audioItem;
		String trackTitle;
		int requestCode;
		PendingIntent pendingIntent;
		Playlist selectedPlaylist;

		if (position == -1)	// Menu entries for the whole list
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 1:	// Set as ringtone
				if (ringtoneAllowed)
				{
					// When settings can be written the sound is set now; otherwise the request is
					// parked and the user is asked to open the write-settings screen.
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;

			case 2:	// Set as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;

			case 3:	// Set as alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;

			case 4:	// Share
				if (shareAllowed)
				{
					String trackInfo = "";

					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// buildNowPlayingText already wraps its text in listening_to; an item
							// yielding nothing falls back to the station name.
							trackInfo = buildNowPlayingText(audioItem);
							if (trackInfo.length() == 0)
								trackInfo = getString(R.string.listening_to, StationNames.getName(this, themeColor));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Groups 14 and 15 both start the selected track.
			case 14:	// Play
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:	// Pause
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the row is the current track of the list the
					// service holds; otherwise nothing is sent.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:	// Stop
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 11:	// Download and play
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two request codes from RequestCodes.next keep this play PendingIntent
						// and the playlist-load one distinct, since PendingIntents with equal
						// intents and equal request codes are the same.
						requestCode = RequestCodes.next();
						selectedPlaylist = playlist;
						trackTitle = audioItem.title;
						// The play intent carries the track index, player type, playlist id,
						// manager prefix, title and a PendingIntent that loads the saved playlist,
						// so the cache service can start playback once the download is done.
						intent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null)
							intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", selectedPlaylist.id);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112760_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", trackTitle);
						Intent loadIntent = Radio112760_PlaylistManager.createLoadIntent(this, "Radio112760_playlist.json");
						intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null)
						{
							// With the cache service bound it is called directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts it.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 6:	// Get info from an item in the library list
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// pendingTrack must be set before showDialog(3), since onPrepareDialog
						// starts the fetch from it.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			case 13:	// Cancel download of an item in the library list
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 12:	// Download an item in the library list
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Live streams and tracks that are not downloadable are skipped without a
					// message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
							// AUTOPLAY is false here, unlike the download-and-play branch.
							intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 19:	// Remove the cached file
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case 18:	// Reset the play position
				if (audioService != null && playlist != null)
				{
					boolean currentTrack = false;
					boolean updated = false;
					String playlistUri = null;

					// For the current track playback stops first, then its saved progress is set
					// to 0 when the cache service is bound; for another track only the progress is
					// reset, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						currentTrack = true;
					if (currentTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							playlistUri = playlist.getUri(position);
							audioCacheService.setItemProgress(playlistUri, 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						playlistUri = playlist.getUri(position);
						audioCacheService.setItemProgress(playlistUri, 0);
						updated = true;
					}
					// The list is redrawn only when playback stopped or a progress was reset.
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			default:	// Handle all other menu items normally
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rc;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the action bar or removed entirely.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Refresh stays only when needed; a progress request made before the menu existed is
		// applied now that refreshMenuItem is found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		rc = super.onCreateOptionsMenu(inflater, menu, false);

		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status = false;
		String albumTitle;
		Intent intent = null;

		// Handle action items
		switch (item.getItemId())
		{
			case R.id.share:
				String shareText = "";
				// Share text comes from the service's now-playing text plus, for a remote item,
				// its uri; without a service track it comes from the playlist's current item, and
				// failing both from the station name. For example, now-playing "Song" with a
				// remote uri u gives listening_to of "Song", then a space and u.
				if (audioService != null && audioService.hasTrack())
				{
					albumTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared.
					if (albumTitle != null && albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, albumTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							shareText = buildNowPlayingText(audioItem);
						}
					}
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				status = true;
				break;

			case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				status = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				status = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				status = true;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle items leave status false, so the item is also offered to the
				// superclass and the result depends on it.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
					status = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					status = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					status = true;
				}
				break;
		}
		// Items not handled here go to the superclass; handled ones return true.
		if (!status)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		if (!status)
			return false;
		else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission. If writing is now allowed
		// the parked ringtone request resumes; otherwise it is dropped.
		if (requestCode == 50)	// Returned from the write settings screen
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Any running info fetch is cancelled, and the fetch state and service reference are
		// dropped.
		if (metadataLoader != null)
		{
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are saved on each pause.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		PlaylistStatus playlistStatus;

		super.onRestart();
		// Only expandable lists are refreshed: an EXPANDED status triggers a new expansion, and a
		// SAVED one reloads with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			playlistStatus = Radio112760_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000L);
		}
	}

	@Override
	protected void onStart()
	{
		IntentFilter intentFilter;

		super.onStart();

		// Read on each start so a changed preference is seen.
		playbackSource = PodcastPreferences.getPlayerType(this);
		// Binding passes the START action with player type 3; BIND_AUTO_CREATE creates the service
		// if it is not running.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so a broadcast matches when it carries no
			// category or only that one.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// On a first start audioService is still null and this does nothing; onServiceConnected
		// refreshes again once bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saved through the manager only when it is not already saving or expanding.
		if (playlistExpandable && !Radio112760_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinds when a bind was requested even if the connection has not arrived yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so their next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio112760_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
	{
		// -1 leaves the controls background unchanged.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.toolbarColor);
		}
		// applyToolbarColors treats -1 as a request for the theme colour.
		applyToolbarColors(primaryTextColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void updatePlayPauseButtons(boolean pausing)
	{
		boolean playing;

		// The pause button shows only when asked for and the service plays this list; for example,
		// true while the service holds another list still shows play.
		playing = (pausing && isPlaybackActive());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void playTrack(int trackIndex)
	{
		AudioListAdapter adapter;
	    AudioItem selectedTrack;

	    // The index is set first, so the row is selected even when no service is bound.
	    if (playlist != null)
	    	playlist.setCurrentIndex(trackIndex);
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at trackIndex and a service is bound.
		selectedTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selectedTrack != null && audioService != null)
		{
			Intent intent;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the title view makes refreshPlaybackUi reload the title for the new track.
			trackTitleView = null;

			// If not yet bound, the same play intent also binds and onServiceConnected refreshes
			// the UI; otherwise it is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.SAVE", null, this, Radio112760_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112760_playlist.json");
		// The list goes into the manager's static slot before the SAVE intent, which carries only
		// the file name.
		Radio112760_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the scrolled position of the list
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			int listIndex;

			// First fully visible row, or 0 when none is; updateRecyclerAdapter scrolls back to
			// it.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist()
	{
		Intent intent;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112760_PlaylistManager.class);
		// A placeholder list with the same path and settings as onCreate goes into the manager's
		// slot, and the intent names the resource arrays to expand from and asks the manager to
		// save afterwards under the same file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112760/radio_playlist_485542_504518_112760";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		String className = getClass().getName();
		expander.ownerClassName = className;
		Radio112760_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112760_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112760_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112760_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112760_track_types);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112760_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	private void updateRecyclerAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once; later calls give it the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112760));
		else
		{
			AudioListAdapter adapter;
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs;
		int listIndex;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaybackState, 0 when none was saved.
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Pending autoplay runs here when the service connected before the playlist arrived; the
		// rule matches onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A specific track was requested in the intent
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112760.PlaylistManager.action.LOAD", null, this, Radio112760_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112760_playlist.json");
		// Callers pass 86400000 ms (one day), or 0 from onCreate when a track info dialog is
		// showing or pending.
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setPlaylistRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// Applies the mode to the service and to our playlist, then stores its name under
		// "REPEAT_MODE"; the options-menu paths pass null and show no toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// If we have a current playlist, set the repeat mode on it
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save this new preference for later
		prefs = getAudioPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	private Playlist.RepeatMode getPlaylistRepeatMode()
	{
		// Falls back to OFF with no playlist or no mode set.
		if (playlist != null && playlist.repeatMode != null)
			return playlist.repeatMode;
		return Playlist.RepeatMode.OFF;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageText)
	{
		Playlist servicePlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// If we have a current playlist, set the shuffle mode on it
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		// The service's list is set separately because it can be a different instance from
		// `playlist`.
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Save the new preference for later
		prefs = getAudioPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode status = null;

		if (status == null)
		{
			// The playlist's mode wins, even when null; then the service's; SEQUENTIAL only when
			// neither exists.
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			status = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return status;
	}

	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Hands `newPlaylist` to the service after selecting in it the track the service is on.
		// Callers assign it to `playlist` before calling, so the equals test compares the
		// service's list with the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist))
				{
					// When the service holds a different list, it keeps it and the new list is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Keep the service's current track selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's list is at index 4 but its item there is not the
					// service's current item, so the new list is searched for that item, then for
					// its uri; -1 leaves the new list's selection unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isNewBadHtml(String html)
	{
		// True for a non-null uri other than the last failed one; a null uri is treated like the
		// failed one.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isPlaybackActive()
	{
		// True only with a bound service holding the same list as this screen.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void refreshPlaybackUi()
	{
		int seekPosition;

		// Nothing updates when the service plays another list or none is bound.
		if (audioService != null && isPlaybackActive())
		{
			// Refresh data from the service.
			if (audioService.hasTrack())
			{
				// The title is reloaded only when the view reference was dropped, as onStop and
				// playTrack do.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				else
					setCurrentTimeText("0:00");

				// Restarts the one-second updater while playing.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			// Pause shows while playing, play otherwise.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showToast(String messageText)
	{
		if (messageText != null && messageText.length() > 0)
		{
			// One toast is created lazily and reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song",
	 * artist "B" and year "1999" with no album give "Song (B, 1999)". A web uri is appended after
	 * a space. Without a title the uri is used alone, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String nowPlayingText;

		nowPlayingText = "";
		if (audioItem != null)
		{
			nowPlayingText = audioItem.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0)
			{
				hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				hasYear = audioItem.year != null && audioItem.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += audioItem.album;
						if (hasArtist)
							nowPlayingText += ", " + audioItem.artist;
						if (hasYear)
							nowPlayingText += ", " + audioItem.year;
					}
					else
					{
						if (hasArtist)
						{
							nowPlayingText += audioItem.artist;
							if (hasYear)
								nowPlayingText += ", " + audioItem.year;
						}
						else
						{
							if (hasYear)
								nowPlayingText += audioItem.year;
						}
					}
					nowPlayingText += ")";
				}
				if (audioItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				nowPlayingText = audioItem.uri;
			}
			else
			{
				nowPlayingText = "";
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	void showTrackInfoDialog(final AudioItem audioItem, final ListenerStats stats)
	{
		// Fetch state is cleared before posting, as in the file-tag path.
		metadataLoader = null;
		pendingTrack = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					String lineSeparator;
					String message;

					removeDialog(3);
					// Stats are compared by reference with ListenerStats.empty(); with no stats
					// only the item title shows.
					if (stats == null || stats == ListenerStats.empty())
					{
						trackInfoTitle = audioItem.title;
						message = "";
					}
					else
					{
						lineSeparator = System.getProperty("line.separator");
						// A non-empty song title goes under the station title after a blank line.
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						// Status zero shows offline and anything else online, followed by listener
						// counts, peak, maximum and bitrate on separate lines.
						message = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, stats.bitrate);
					}
					trackInfoShoutcast = message;
					// Empty artist, album and year hide those sections for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private void setTrackTitle(String titleText)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void applyToolbarColors(int primaryTextColor)
	{
		ImageView view;

		if (primaryTextColor == -1)	// Use the toolbar theme's text color
		{
			int textColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (textColorAttr != 0)
			{
				primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorAttr));
				this.primaryTextColor = primaryTextColor;
			}
		}
		else
		{
			this.primaryTextColor = primaryTextColor;
		}
		// Secondary colour starts equal to primary and is derived from the toolbar theme when the
		// theme has one.
		secondaryTextColor = this.primaryTextColor;
		int textColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (textColorAttr != 0)
		{
			secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, textColorAttr), this.primaryTextColor);
		}
		// Play, pause and stop icons are tinted, and the title and time text coloured, with the
		// primary text colour.
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryTextColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryTextColor);
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void showRefreshProgress()
	{
		// With the item present the action view expands and the flag is cleared; without it the
		// flag keeps the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
		else
		{
			refreshProgressShown = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Hiding also clears any deferred request.
		refreshProgressShown = false;
	}

	private boolean canWriteSettings()
	{
		// On API 23 and later writing system settings needs Settings.System.canWrite; older
		// versions need no runtime grant here.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Parked before the dialog so onActivityResult can resume the request.
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				  case DialogInterface.BUTTON_POSITIVE:
					  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					  // Opens the write-settings screen for this package; the result returns to
					  // onActivityResult with code 50.
					  intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
					  startActivityForResult(intent, 50);
					  break;

				  case DialogInterface.BUTTON_NEGATIVE:
				  default:
					  // Cancel and any other button drop the parked request.
					  pendingPermissionCode = -1;
					  pendingPermissionTrack = -1;
					  break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void setRingtoneOrSound(int itemPosition, int ringtoneType)
	{
		AudioItem audioItem;
		Intent intent;

		// Requires mounted external storage, a playlist, a valid index, a non-stream track and,
		// for a ringtone, telephony; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				audioItem = null;
				if (playlist.isValidIndex(itemPosition))
					audioItem = playlist.getItem(itemPosition);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as having telephony; otherwise any phone type other than NONE
		// does.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtoneWithPermission(int requestCode, int itemPosition)
	{
		// The request is parked first, since a permission result arrives later in
		// onRequestPermissionsResult.
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = itemPosition;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If a rationale is due, a confirm dialog precedes the request; otherwise the system
			// prompt opens at once. The code 1, 2 or 3 is reused as the permission request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						  case DialogInterface.BUTTON_POSITIVE:
							  // Reads pendingPermissionCode at click time, which still holds the
							  // code parked above.
							  ActivityCompat.requestPermissions(Radio112760.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
							  break;

						  case DialogInterface.BUTTON_NEGATIVE:
						  default:
							  pendingPermissionCode = -1;
							  pendingPermissionTrack = -1;
							  break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio112760.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// With the permission held the sound is set now and the parked request cleared.
			switch (requestCode)
			{
				case 1:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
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
				// Only the three RingtoneManager types have names; setRingtoneOrSound is called
				// with just these here.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by its which argument; back or
		// outside taps go to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 map to ringtone, notification and alarm, using the parked position.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is cleared whatever the outcome, including codes passed to the
		// superclass.
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Repeat and shuffle modes go to this named file, while scroll position and current track
		// go to getPreferences in savePlaybackState.
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Clears the same two fields a finished fetch clears.
	 */
	void resetTrackInfo()  { metadataLoader = null; pendingTrack = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
