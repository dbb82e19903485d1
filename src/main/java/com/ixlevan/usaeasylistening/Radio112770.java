/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by the Radio112770_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. AudioService reports playback
 * changes the same way, and AudioServiceReceiver copies them into the title, time text, seek bar
 * and buttons, but only while the service is playing this activity's playlist. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every service-facing field may be null between those calls. The long-press menu adds
 * ringtone setting through a chain of permission requests, sharing, cache downloads and a track
 * info dialog filled by background tasks.
 */
package com.ixlevan.usaeasylistening;

import android.Manifest;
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
 * The activity listens to its own control buttons through View.OnClickListener, and to row taps
 * and row long-presses through the two AudioListAdapter callbacks, so every user action on the
 * list arrives at one of onClick, onItemClick or onCreateItemContextMenu.
 */
public class Radio112770 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// receives results from the ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// receives results from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the action of a playlist manager broadcast; LOADED and EXPANDED both swap
		 * in the manager's current playlist, NOT_LOADED falls back to expanding from resources,
		 * and ERROR only matters when expanding failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so the comparison uses the old list; it is
				// also true when the service has no playlist at all, which lets a freshly loaded
				// list be handed straight to an idle service.
				boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The repeat mode comes from the saved REPEAT_MODE preference with OFF as default;
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// constant name.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// Read before playlist is reassigned, so the shuffle mode is taken from the old
				// playlist, else from the service, else SEQUENTIAL, and survives the reload.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// get the loaded playlist
				Playlist loadedPlaylist = Radio112770_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the current playlist, the list view and the service
				// untouched.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// restore playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// make sure service is pointing to this playlist
					syncPlaylist(playlist);

					// refreshList rebinds the adapter to the new list, restores the scroll
					// position and may start a pending autoplay track.
					refreshList();
					// Only the load branch saves here; the expand request already carries
					// SAVE_AFTER_EXPANDING, so the EXPANDED branch below does not save again.
					savePlaylist();

					// Only when the service was on the old copy of this playlist, or on nothing,
					// is it switched to the new object, so a list owned by another screen keeps
					// playing undisturbed.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused track keeps its blinking time display after the reload; the blinker
					// is restarted because the new list replaced the state the UI was showing.
					if (audioService != null && isPlayingOwnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
					}
				}
			}

			else if ("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the activity rebuilds it from the bundled track
				// arrays, which later arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			else if ("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as in the load branch, taken before playlist is reassigned so it
				// compares against the old list.
				boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// get the loaded playlist
				Playlist loadedPlaylist = Radio112770_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// restore playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// make sure service is pointing to this playlist
					syncPlaylist(playlist);

					refreshList();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist came back, so the refresh progress started by
				// expandPlaylist always ends when expanding finishes.
				hideRefreshAction();
			}

			else if ("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; a missing extra skips the
				// switch entirely.
				String statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Saving and loading errors are ignored here; only an expand error needs the
					// refresh progress taken down, since expandPlaylist is the only request that
					// shows it.
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// receive broadcasts from audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives AudioService broadcasts and turns each into UI updates; the handlers assume the
		 * controls may not be looked up yet and find them on demand.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped so this screen never shows the state
			// of a track it does not list.
			if (!isPlayingOwnPlaylist())
			{
				return;
			}

			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name, since valueOf is called
				// on it directly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// The blinker may have left the time text invisible during a pause, so it is
					// stopped and the text forced visible once playback runs again.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset to
						// zero.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it does not already read the no-track
						// text, so a "no track" message set earlier stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// While a track is being prepared the title shows the service's now-playing
					// text and the pause button appears at once, before any audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws all rows so per-row playing indicators follow the
				// service; recyclerView is set in onCreate and must exist here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0, which shows as 0:00 and an empty seek
					// bar.
					int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String text = TimeFormatter.format(seekPos);
					setTimeText(text);
				}

				else
				{
					int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(seekPos);
					setTimeText(text);
				}
			}

			else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				// An empty or null text becomes the no-track string; otherwise, if the service has
				// stopped and the title is not already the no-track text, the title is blanked
				// instead of showing stale text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}

				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String messageText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (messageText != null)
				{
					setTrackTitle(messageText);
				}
			}
		}
	}

	private static boolean enabled = true;

	// decides whether the parent activity can be reached
	private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

	// autoplay requested on a fresh start
	private boolean autoPlayPending;

	// the playlist
	private Playlist playlist;

	// the recyclerview
	protected RecyclerView recyclerView;
	// and its layout manager
	protected LinearLayoutManager layoutManager;

	// the audio service
	private AudioService audioService;
	// connection to the audio service
	private boolean serviceBound = false;
	// service started
	private boolean serviceStarted = false;

	// press-and-hold context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag gates both the long-press entry added in onCreateItemContextMenu and its handler
	 * in onContextItemSelected; share starts enabled and the three sound options start disabled,
	 * and the ringtone entry also needs isNotGsmPhone to return true.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// ringtone operation retained during a permission request
	private int pendingPermissionRequest = -1;
	// track index retained during a permission request
	private int pendingPermissionType = -1;

	// player mode from the podcast preferences
	private PlayerType streamType = PlayerType.STREAM;

	// toast for mode messages
	private Toast toast = null;

	// refresh menu item
	private MenuItem refreshMenuItem;
	// show progress when refresh action is ready
	private boolean refreshProgressShown;
	// the expandable playlist wants a refresh button
	private boolean needRefreshAction;

	// primary control color
	private int primaryColor = -536870913;
	// secondary control color
	private int secondaryColor = -536870913;
	// station id used for the share text
	int artworkColor = -1;

	// share button
	private boolean shareMenuShown = true;

	// broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;
	// ringtone service broadcast receiver
	private SetRingtoneReceiver setRingtoneReceiver;
	// playlist manager broadcast receiver
	private PlaylistManagerReceiver playlistManagerReceiver;
	// service broadcasts
	private LocalBroadcastManager broadcastManager;

	// cache state refresh task
	private PlaylistLoadTask loadTask;

	// cache service
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; cache actions in onContextItemSelected fall back to
	 * starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;

	// current cache dialog
	private PlaylistLoader cachedDialog;

	// track info variables
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog for the info dialog, then read by onPrepareDialog to fill it and
	 * by onSaveInstanceState to capture its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll position of the info dialog, saved across recreation and reapplied after the dialog
	 * lays out; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are filled by setTrackInfo, saved and restored through the instance bundle, and
	 * an empty or null value hides its section in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a recreated activity
	 * reopens the progress dialog and restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoTask;

	// last uri whose html result was invalid
	volatile String lastBadHtml;

	// status text
	private String statusText;

	// startup track
	private int autoPlayTrack = -1;

	// title display
	private TextView trackTitleView;

	// expand playlist
	private boolean playlistExpandable;

	// set while retaining the instance across a configuration change
	private boolean retainingInstance;

	// time view
	private TextView timeCurrentView;

	// controls
	private ImageButton playButton;
	/**
	 * Control views are looked up lazily and may stay null when the controls stub failed to
	 * inflate, so every use is null-checked.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	// time text blink state
	private boolean timeBlinkState = false;

	// Handler to execute updates on the UI thread
	private final Handler uiHandler = new Handler();

	// display rotation at creation
	private int displayRotation = -1;

	// toolbar swatch color
	private int toolbarColor;

	// show the track details dialog
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	// get info dialog for shoutcast
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Actions understood by the playlist manager service; each request names the same
	 * PLAYLIST_FULL_NAME file.
	 */
	private String PLAYLIST_MANAGER_ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.LOAD";
	private String PLAYLIST_MANAGER_ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.SAVE";
	private String PLAYLIST_MANAGER_ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.action.EXPAND";

	/**
	 * Base name of the saved playlist file; the full name adds the .json suffix.
	 */
	static final String PLAYLIST_NAME = "Radio112770_playlist";
	private static final String PLAYLIST_FULL_NAME = PLAYLIST_NAME + ".json";

	// remember scroll pos
	String MODE_PLAYLIST_POSITION = "listIndex";

	// connection to the audio service
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Called once the bind started in onStart or playTrack completes; it stores the service,
		// refreshes the controls and then either primes the service with this playlist or starts a
		// pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() may return null, which the null
			// checks that follow tolerate.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// initialize controls
			updatePlaybackUi();

			// flash timer when paused
			if (audioService != null && isPlayingOwnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (timeBlinker != null)
				{
					timeBlinker.start();
				}
			}

			// check for pending playlist or autoplay
			if (playlist != null && audioService != null)
			{
				// An idle service with no list, or an empty one, is primed with this playlist but
				// told not to autoplay, so the screen is ready without sound starting.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// tell service to prime itself but not play
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				else if (playlist.isSamePlaylist(serviceList))
				{
					// take over the service's copy
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// play pending track
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the AutoPlayTrack extra takes precedence over the general
				// autoplay, and both requests are cleared so a later reconnect does not play
				// again.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// play pending autoplay
				if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service is switched to the shared cache file and then asked to merge and
			// delete this screen's own cache file, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// init cache db
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112770_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Dropping the connection also forgets the cache dialog that depended on it.
			cacheBound = false;
			cachedDialog = null;
		}
	};

	// blinks the playback time while paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	// update playback timeline when active
	private Runnable progressUpdater = new Runnable()
	{
		// Pushes the service position into the seek bar and time text, then reposts itself every
		// 1000 ms only while the service is playing, so the loop ends on its own at pause or stop.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// continue to update position
				if (seekBar != null)
				{
					int current = audioService.getPosition();

					// A position of -1 means the service has none, which is shown as 0:00.
					if (current != -1)
					{
						seekBar.setProgress(current);
						String timeString = TimeFormatter.format(current);
						setTimeText(timeString);
					}

					else
					{
						seekBar.setProgress(current);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}

				else
				{
					int current = audioService.getPosition();

					if (current != -1)
					{
						String timeString = TimeFormatter.format(current);
						setTimeText(timeString);
					}

					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// set the timebar text
	private void setTimeText(String text)
	{
		// The time view is found on first use and cached; onStop does not clear it, unlike the
		// title view and seek bar.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	// apply the control colors; -1 takes the color from the toolbar theme
	private void applyThemeColors(int color)
	{
		// With -1 the primary color comes from the text color of the toolbar theme; if that theme
		// attribute is absent primaryColor keeps its previous value.
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		}

		else
		{
			// use the color
			primaryColor = color;
		}

		// The secondary color starts equal to the primary and is derived from it only when the
		// toolbar theme exists.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(primaryColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(primaryColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// share text - title (artist, album, year) uri
	private String getListeningToText(AudioItem item)
	{
		// Builds the share text from the item. Example: title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)"; a remote item then appends a space and its uri. With no
		// title only the uri is used, and with neither the result is empty.
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part is added only if at least one of artist, album or year is
				// non-empty, so a bare title has no empty brackets.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				result = title;
			}

			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in listening_to. An empty result is returned as is.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	// ask for storage permission, then set the ringtone
	private void requestRingtonePermission(int operation, int trackIndex)
	{
		// The operation and track index are stored before anything else so the dialog callbacks
		// and onRequestPermissionsResult can read them; the operation value also serves as the
		// permission request code.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingPermissionRequest = operation; // get this back in onRequestPermissionsResult
		pendingPermissionType = trackIndex;

		// When storage permission is missing, either a rationale dialog or the system request
		// runs, and the ringtone is set later from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String messageText = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// The stored operation is passed as the request code, which is how
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Radio112770.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								return;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				showPermissionDialog(messageText, listener, cancel);
				return;
			}

			// The permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				operation);
			return;
		}

		// permission already granted
		switch (operation)
		{
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// The pending values are cleared only on this granted path; the asynchronous paths clear
		// them in their own callbacks.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	// ask the user to allow writing system settings
	private void requestWriteSettingsPermission(int operation, int trackIndex)
	{
		// The pending operation and index survive the trip to the system settings screen and are
		// used again by onActivityResult.
		pendingPermissionRequest = operation;
		pendingPermissionType = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							return;

						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system screen for this package's write-settings
							// permission; request code 50 is what onActivityResult checks on
							// return.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
							startActivityForResult(intent, 50);
							return;
						}

						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// hand the selected track to the ringtone service
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// if external storage is not available, no ringtone can be set
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}

					// a device without telephony cannot have a ringtone
					if (!isNotGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// tell the service to do the work. it will raise a message when done.
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist folder and the RingtoneManager type;
					// its results come back as RINGTONE_SET or ERROR broadcasts.
					setIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
					setIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					// queue the service
					startService(setIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		String typeName = getRingtoneTypeName(ringtoneType);

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
	}

	// display name of a ringtone type
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name; any type other than ringtone,
		// notification or alarm throws IllegalArgumentException.
		int stringId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					stringId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					stringId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		else
		{
			stringId = R.string.alarm_sound;
		}

		return getString(stringId);
	}

	// true unless the device reports no phone radio
	private boolean isNotGsmPhone()
	{
		// Returns true when no TelephonyManager is available and otherwise true for any phone type
		// except PHONE_TYPE_NONE.
		boolean isGsm = true;

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null)
		{
			isGsm = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return (isGsm);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no separate write-settings permission exists, so the answer is always true
		// there.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// queue a fetch of track info for the dialog
	void showTrackInfo(final AudioItem item, final ListenerStats metadata)
	{
		// The task and pending item are cleared before the post, so a state save after this point
		// will not restart the fetch; the dialog work is posted because the callbacks may arrive
		// off the UI thread.
		infoTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed so it is rebuilt fresh
					// next time, and the scroll position is reset for the new track.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// A live stream that produced no stats has its uri recorded, so isUsableUri
					// skips the network fetch for that uri next time and shows the dialog at once.
					if ((metadata == null || metadata == ListenerStats.empty()) && item.type.isLiveStream())
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// fill the track info fields from the item and the stream metadata
	private void setTrackInfo(AudioItem item, ListenerStats metadata)
	{
		String shoutcastText;
		// With stats present the title gains the current song after a blank line, for example
		// "Station", a blank line and then "Song", and a status block lists online state,
		// listeners, peak, maximum and bitrate, one per line.
		if (metadata != null && metadata != ListenerStats.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + separator + separator + metadata.getSongTitle()
				: item.title;

			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}

		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		// Artist, album and year are always blanked here, so those dialog sections stay hidden and
		// only title, stream stats and description can show.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// true if the uri did not give an invalid html result last time
	private boolean isUsableUri(String uri)
	{
		// A null uri is never usable; otherwise only the uri that last returned no stats is
		// refused.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// true if the named cache file exists
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty, without touching
		// the file system.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// point the service at the given playlist, keeping its current track
	private void syncPlaylist(Playlist loaded)
	{
		// Hands the loaded list to the service while keeping the service's current track, matched
		// by the service's own index when that still points at its current item, else by item and
		// then by uri.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list is a different list from this screen's, the service is
				// left alone entirely and keeps what it plays.
				if (!servicePlaylist.equals((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loaded))
					{
						return;
					}

					// The service list's index is reused directly on the loaded list, which
					// assumes both lists order their items alike.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
							{
								index = loaded.indexOfUri(currentItem.uri);
							}
						}

						else
						{
							index = -1;
						}
					}

					// An index of -1 or one outside the loaded list leaves the loaded list's
					// current index as it was.
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}

				// The loaded list takes over the service's playback state so the UI and the saved
				// state agree.
				loaded.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this screen's own playlist, and the play
		// button shows otherwise, so exactly one of the two is visible.
		boolean showPause = playing && isPlayingOwnPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the title view is missing, because it is saved in the
		// instance bundle and compared by the broadcast handlers.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// start playing a track of this playlist
	private void playTrack(int trackIndex)
	{
		// The index is set before the check so the list's cursor moves even when nothing can be
		// played.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback starts only if the adapter has an item at that index and the service is
		// connected.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi set the title again, since it
			// only writes the title when that view is null.
			trackTitleView = null;

			// Not yet bound: the same play intent is used to bind, and the controls are refreshed
			// later by onServiceConnected instead of here.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getPlaybackPreferences()
	{
		// Playback modes live in this named preference file, separate from the activity's own
		// preferences that hold the list position.
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}

	// true if the service is playing this activity's playlist
	private boolean isPlayingOwnPlaylist()
	{
		// False whenever the service, the playlist or the service's playlist is missing, so
		// callers can use it as a guard before touching the service.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// refresh the title, time and buttons from the service
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingOwnPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is only refreshed when the view was cleared by onStop or playTrack, so
				// a title set by a broadcast is not overwritten here.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int current = audioService.getPosition();
				setTimeText(current != -1 ? TimeFormatter.format(current) : "0:00");

				// Starts the one-second progress loop, which keeps reposting itself while playback
				// continues.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}

			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result = false;

		switch (itemId)
		{
			case R.id.share:
			{
				// Share text prefers the service's now-playing text unless it is the no-track
				// string, then the uri of a remote current item, then the playlist's current item,
				// and finally the station name.
				String messageText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						messageText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (messageText.length() > 0)
						{
							messageText += " ";
						}

						messageText += item2.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();

					messageText = getListeningToText(audioItem);
				}

				// Nothing found to describe, so the text names the station chosen by artworkColor
				// instead.
				if (messageText.length() == 0)
				{
					messageText = getString(R.string.listening_to, StationNames.getName(this, artworkColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// shuffle menu
			case R.id.shuffle_mode_off:
			{
				// The shuffle cases leave result false, so the item is also offered to
				// super.onOptionsItemSelected after the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// repeat menu
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one result stays false and the
				// superclass gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			default:
				break;
		}

		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return (true);
			}
		}

		return (result);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its own icon; when sharing is off it is
		// removed from the menu.
		if (shareMenuShown)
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

		// The refresh item exists only for expandable playlists; a progress request made before
		// the menu existed is replayed now through showRefreshAction.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
			{
				showRefreshAction();
			}
		}

		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Returns the playlist's mode as is when a playlist exists, then the service's mode, and
		// SEQUENTIAL only when neither exists.
		Playlist.ShuffleMode result = null;

		if (result == null)
		{
			// get mode from playlist first
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			// if that fails take from service
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (result);
	}

	// set shuffle mode, cache in playlist and store, toast
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		// Both this screen's list and the service's list get the mode, so it applies at once
		// whichever list the service is playing.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// persist the preference
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// commit writes synchronously, so the preference is stored before the toast
				// appears.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// show a toast
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	// set repeat mode, cache in playlist and store, update service, toast
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		// inform service to update
		if (audioService != null)
		{
			// The service is told first so it can apply the mode to its own playing list; the
			// stored REPEAT_MODE is read back when a playlist is loaded or expanded.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// persist the preference
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// show a toast
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	// show a toast momentarily
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			// One Toast object is reused, so quick repeated taps replace its text instead of
			// queueing a line of toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id selects the action and the item id is the track position given in
		// onCreateItemContextMenu; -1 is the header and goes to the superclass.
		int itemId = item.getItemId();

		// ignore header title clicks
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// track info
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem; // for dialog
						// The progress dialog is shown with pendingItem already set, and
						// onPrepareDialog starts the fetch for that item.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
			}

			// ringtone
			case 1:
			{
				if (ringtoneAllowed)
				{
					// Settings must be writable first; only then is storage permission requested,
					// and from the settings screen the chain resumes in onActivityResult.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				return true;
			}

			// notification sound
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				return true;
			}

			// alarm sound
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				return true;
			}

			// share
			case 4:
			{
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null)
						{
							String listeningTo = getListeningToText(item2);

							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to, StationNames.getName(this, artworkColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
					{
						startActivity(intent);
						return true;
					}
				}
				return true;
			}

			// download, then play
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A PLAY intent for this track is wrapped in a PendingIntent and given to
						// the cache service, which fires it when the download is done; each
						// PendingIntent gets a fresh request code so the two made here are not
						// merged into one.
						int autoPlayRequest = RequestCodes.next();
						Playlist audioPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);

						// copy in the active playlist id
						if (audioPlaylist != null)
						{
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", audioPlaylist.id);
						}

						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112770_PlaylistManager.getPrefsPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
						}

						// the service reloads the playlist with this intent
						Intent playlistIntent = Radio112770_PlaylistManager.createLoadIntent(this, PLAYLIST_FULL_NAME);
						// The play intent also carries a pending load request so the service can
						// reload this playlist from its saved file before playing.
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

						// start playback when the download is done
						PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequest, playIntent, 0);

						if (pendingIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise the same request is sent as a DOWNLOAD intent carrying the
							// autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}

							else
							{
								Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}

			// download to cache
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			// cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}

			// play
			case 14:
			// Both play groups start the chosen track through playTrack.
			case 15:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// pause
			case 16:
			{
				// Pause acts only when the chosen row is the current track of this playlist in the
				// service; other rows are ignored.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			}

			// stop
			case 17:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			}

			// reset position
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// The playing current track is stopped before its saved progress is set to 0;
					// any other track only has its progress zeroed, and only when the cache
					// service is bound.
					boolean needRefresh = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						// and set saved progress to 0
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}

						needRefresh = true;
					}

					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}

					// Rows are redrawn only when something changed, so the reset progress shows at
					// once.
					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}

			// delete from cache
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// With no bound cache service the delete is sent as an intent to start the
						// service instead.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The info fetch is cancelled so its callback does not post dialog work after the activity
		// is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	// ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAge)
	{
		// maxAge is passed through as milliseconds; callers use 86400000, one day, or 0 when track
		// info must be restored.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Radio112770_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_NAME);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// ask the playlist manager to build the playlist from the bundled tracks
	private void expandPlaylist()
	{
		// The manager is first given an empty playlist built with the path, modes and owner class,
		// then the resource arrays to fill it from, and it saves the result under
		// PLAYLIST_FULL_NAME when done.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null,
			getApplicationContext(), Radio112770_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio112770/radio_playlist_485542_504518_112770";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio112770_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112770_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112770_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112770_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112770_track_types);

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_NAME);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// show progress while expanding
		showRefreshAction();
	}

	// reload current adapter
	private void refreshList()
	{
		// Creates the adapter on first use and later only swaps its playlist, then scrolls to the
		// saved list position.
		if (recyclerView == null)
		{
			return;
		}

		// set the adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112770));
		}

		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(MODE_PLAYLIST_POSITION, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// auto play a requested track
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Same rule as on connect: play only if stopped, or paused on another list.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}

			else
			{
				// No autoplay pending; returning early skips the reset below, which would change
				// nothing anyway.
				if (!autoPlayPending)
				{
					return;
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// remember the list position and playlist state
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, so position 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(MODE_PLAYLIST_POSITION, index);

					if (playlist != null)
					{
						// The player state name and current track are saved with the position in
						// the same commit.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	// ask the playlist manager to save the playlist
	private void savePlaylist()
	{
		// The playlist is placed in the manager before the service starts, because the manager
		// saves its current playlist and not one carried in the intent.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Radio112770_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_NAME);
		// stash it locally
		Radio112770_PlaylistManager.setCurrentPlaylist(playlist);
		// and save
		startService(intent);
	}

	// stop the refresh progress
	private void hideRefreshAction()
	{
		// Collapses the refresh action view and drops any deferred progress request.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgressShown = false;
	}

	// show the refresh progress, or defer it until the menu exists
	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// progress once the item exists.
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

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions come from rows no longer in the adapter and are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition)
	{
		// Each entry uses its action as group id and the row position as item id, which
		// onContextItemSelected decodes; an invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(menuPosition))
		{
			AudioItem audioItem = playlist.getItem(menuPosition);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, menuPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}

			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add profile-based options
			if (ringtoneAllowed && isNotGsmPhone())
			{
				menu.add(1, menuPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, menuPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, menuPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, menuPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio112770_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared checker for the "material"
		// style.
		return (sharedState.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}

			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// playlist.
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		else if (id == R.id.prev)
		{
			// When the service plays another list, previous and next only move this list's cursor
			// and redraw the rows; no playback starts.
			if (isPlayingOwnPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.next)
		{
			if (isPlayingOwnPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
			// reports.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
			// playlist or mode as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and list first, restores saved state, reads autoplay extras and
		// then starts loading or building the playlist, so the receivers and service bound later
		// in onStart find the views ready.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112770_activity_title);

		// inflate the player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With -1 the inflated controls keep the id from their own layout, which
			// onToolbarSwatchReady uses to find them; a failed inflate hides the stub.
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is created here and never cleared, which the broadcast handlers and playTrack
		// rely on.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station id defaults once per instance to the one StationNames gives for this
		// context.
		if (artworkColor == -1)
		{
			artworkColor = StationNames.getDefaultId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, which counts as track info
			// pending for the load below.
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// A track index passed by the launching intent is played once the playlist and service
			// are both ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		else
		{
			fromNotification = false;
		}

		// General autoplay is requested only on a fresh start that did not come from a
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// A load already running in the manager is not started again; its broadcast will deliver
		// the playlist.
		if (!Radio112770_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112770_track_types, R.array.Radio112770_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved playlist up to one day old is accepted; while track info is
				// shown or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}

			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio112770/radio_playlist_485542_504518_112770";
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once without the manager.
				Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Radio112770_track_files,
					R.array.Radio112770_track_titles,
					R.array.Radio112770_track_descriptions,
					R.array.Radio112770_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		}

		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a running load the expandable flags are recomputed;
				// after recreation they came from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112770_track_types,
					R.array.Radio112770_track_files);
			}

			if (Radio112770_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			// The display rotation is recorded at creation.
			displayRotation = defaultDisplay.getRotation();
		}

		// Starts with theme colors; onToolbarSwatchReady may apply other colors later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Both the OK button and cancelling clear showingTrackInfo so the dialog is not
			// restored after recreation.
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling only cleans up when a fetch is running, then removes the
						// dialog so it is rebuilt next time.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so it survives leaving the screen.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section of the info dialog is shown only when its text is non-empty, with heading,
		// divider and text toggled together.
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// shoutcast status
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would be clipped to zero.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}

				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}

		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Starts the fetch for the pending item: stream stats for a live stream whose uri is
			// usable, asset details for a bundled file, and stream details otherwise, each ending
			// in showTrackInfo.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isUsableUri(audioItem.uri))
					{
						pendingItem = audioItem;
						ListenerStatsTask shoutcastTask = new ListenerStatsTask(new ListenerStatsTask.LoadCallback()
						{
							@Override
							public void onLoaded(ListenerStats metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
						});
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}

					// A uri that gave no stats last time skips the network and shows the dialog at
					// once with empty stats.
					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}

				pendingItem = audioItem;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// The dialog is filled from the item itself with empty stats, so only
						// title and description appear.
						ListenerStats metadata = ListenerStats.empty();
						showTrackInfo(audioItem, metadata);
					}
				};

				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when it is set, for example folder
						// "f" and uri "a.mp3" give "f/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}

					catch (IOException e)
					{
						// An asset that cannot be opened still shows the dialog, built from the
						// item with null stats.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask fileTask = new StreamInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// the next UI turn.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the operation stored by requestRingtonePermission, and
		// pendingPermissionType still holds the track index.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending operation is cleared in every case, including denial and codes handled by
		// the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After coming back, an expandable playlist is re-expanded if the manager last expanded
		// it, or reloaded with a one-day limit if it last saved it.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio112770_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate can restart the interrupted fetch.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		// These keys must match the reads in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// serviceStarted blocks a second bind while the first is still connecting; onStop clears
		// both flags.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// subscribe to audio service messages
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once per start and set back to null in onStop, so the
			// null checks prevent double registration.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// subscribe to ringtone service messages
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// subscribe to playlist manager messages
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112770.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// reset ui
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart in reverse: saves an expandable playlist unless the manager is busy,
		// stops background work and the blinker, unbinds, unregisters and forgets cached views.
		super.onStop();

		// save the playlist
		if (playlistExpandable && !Radio112770_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel the cache state task
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (timeBlinker != null && timeCurrentView != null)
		{
			// The time text is forced visible so it does not stay hidden if the blinker stopped
			// mid-blink.
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// unbind from service
		if (serviceBound || serviceStarted)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// unsubscribe from messages
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next start look them up again and lets updatePlaybackUi rewrite
		// the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls' color alone; the foreground is always passed on,
		// and -1 there falls back to theme colors.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// brings the cache state of the playlist items up to date
	final class PlaylistLoadTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reads the activity's playlist and services from the
		 * background thread.
		 */
		Radio112770 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			// Brings each item's cache entry in line with the files present and with what the
			// service is playing; nothing happens without a playlist and a bound cache service.
			if (list != null && activity.audioCacheService != null)
			{
				boolean storageReadable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// An empty item is used when the service plays another list, so no row counts
					// as current.
					AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded entry whose file is gone, or whose storage check
								// fails, loses its flag; an entry marked DOWNLOADED but not
								// flagged gets the flag if the file exists, or is reset to NONE
								// otherwise.
								if (cacheItem.downloaded)
								{
									if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}

									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are started only when auto download is enabled
								// and the item is a downloadable file rather than a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}

								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// mirror the playback state of the current item
							if (ownPlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}

								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}

				else
				{
					// Without the service only the downloaded flags are reconciled, and rows
					// already consistent are skipped without counting as changes.
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}

								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}

									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The boolean tells onPostExecute whether any entry was changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only if the task was not cancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the same fetch state that showTrackInfo clears before posting the dialog.
	 */
	void resetTrackInfo()  { infoTask = null; pendingItem = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
