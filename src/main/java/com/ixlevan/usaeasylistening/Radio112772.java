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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons and receives the adapter's row
 * clicks and context-menu requests, so the list and the controls both lead to the same playTrack
 * and service-intent code.
 */
public class Radio112772 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id is passed to menu.add, and the item id is always the track index, so
	 * onContextItemSelected can branch on the group and act on getItemId. onCreateItemContextMenu
	 * in this class adds items only in the ringtone, notification, alarm, share and track-info
	 * groups; the other groups are served by onContextItemSelected when a menu adds them.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_PAUSE = 13;
	private static final int MENU_GROUP_PLAYBACK = 14;
	private static final int MENU_GROUP_SELECT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CACHE_STOP = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The list being shown. It is null until built in onCreate or delivered by the playlist
	 * manager, and it can be swapped for the service's own instance in onServiceConnected when
	 * both describe the same playlist, so current index and state are then shared.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources need expanding by the playlist manager. It is kept in the
	 * instance state and decides whether onStop saves the playlist file and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text put in the title field. It is kept even when the view is missing, saved across
	 * recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and updateRecyclerView first has both a playlist and a service consumes
	 * it, starting track 0 if the service may be taken over.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	private PlaylistLoader pendingLoader;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart checks both so a bind still in progress is not requested twice, and onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet chosen; onCreate fills it from StationNames.getDefaultId and the share code
	 * passes it to StationNames.getName for the fallback text.
	 */
	int accentColor = -1;

	// Set while a permission request for a context menu action is pending.
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	private int swatchColor;

	/**
	 * Starting values only; applyThemeColor replaces them before any control is tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Feature switches for the track context menu. onCreateItemContextMenu adds an entry only when
	 * its switch is on, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Posted every 1000 ms while the service is playing; it reposts itself only while isPlaying
	 * stays true, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater;
	/**
	 * Flipped on every blinker tick so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean timeVisible = false;
	private BlinkTimer blinker;

	// Used in track info dialog box.
	int trackInfoScrollY;
	/**
	 * Content of track-info dialog 2. showTrackInfo or the TrackInfoCallback fill these,
	 * onPrepareDialog reads them, and onSaveInstanceState keeps them so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; the track-info
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
	 * precedence over startPlaybackPending and is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The refresh action item, kept only when needRefreshAction is set. refreshSpinning records a
	 * spin requested before this item existed, and is also saved in the instance state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	/**
	 * The item whose information is being fetched; non-null while progress dialog 3 is up. It is
	 * saved as a Parcelable so a recreated activity shows the dialog again.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose stats came back empty. isNewBadHtml compares against it so
	 * a second request for the same stream skips the stats task.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; its serviceRef may return null, which is why the
			// code below checks audioService before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// If the service is already paused on this playlist, the time display starts blinking
			// right away.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Reconciles the two playlists. A non-empty service playlist that matches ours is
			// adopted, including in the adapter; an empty or missing one is replaced with ours; a
			// non-empty different one is left in the service while we keep our own.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Takeover is allowed when the service is stopped, or paused on another playlist.
				// For example, paused on some other station's list gives playlistChanged true and
				// autoplay proceeds; paused on this list keeps the user's paused track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
				// Both pending flags are cleared whether or not playback started, so the launch
				// request is tried only once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The service is pointed at the shared cache file first, then handed the activity's
			// own cache file through mergeAndDelete.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio112772_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending loader is dropped because the cache service it would use has gone.
			pendingLoader = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		// Type label reported to analytics by the base activity.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112772_activity_title);
	}

	/**
	 * Builds the share text. For example title "Song", artist "Ann", no album and year "1999" give
	 * "Song (Ann, 1999)", then a space and the uri if it is shareable. Without a title only the
	 * uri is used; a null item or a blank title and uri give an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Brackets are added only when at least one of artist, album or year is present.
				// For example title "T", album "A", year "" gives "T (A)", and title "T" alone
				// gives just "T".
				if (hasArtist || hasAlbum || hasYear) {
					s += title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				} else {
					s += title;
				}
				// Remote items also get their uri, after a space if there is already text.
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				// A blank title falls back to the uri; a blank uri as well leaves s empty.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					s = item.uri;
				}
			}
		}
		// An empty description stays empty rather than being wrapped, so callers can test length()
		// == 0 and use the station name instead.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	private void setSoundWithPermission(final int which, int index) {
		// which is 1, 2 or 3 for ringtone, notification or alarm. The pair is stored before any
		// dialog or permission request because the answers arrive later in separate callbacks.
		pendingType = which;
		pendingIndex = index;
		int checkResult = ContextCompat.checkSelfPermission(Radio112772.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkResult != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, an explanation comes first; OK then
			// requests the permission with pendingType as the request code, so
			// onRequestPermissionsResult's cases 1 to 3 map back to the sound type. Cancel or back
			// clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio112772.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				// Direct request, again using the sound type as the request code.
				ActivityCompat.requestPermissions(Radio112772.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}
		} else {
			// Permission already held: act at once with the stored index and then clear the
			// pending pair; any other which value does nothing.
			switch (which) {
				case 1:
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge
		// through in milliseconds. The answer arrives as PLAYLIST_LOADED, handled by
		// PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate
		// passes one day, or 0 when a track-info dialog was showing.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.action.LOAD", null, Radio112772.this, Radio112772_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112772_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// May be called from a background task's callback, so only the fetch state is cleared here
		// and all dialog and field work is posted to the main thread.
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// ListenerStats.empty() is compared by identity and serves as the "no stats"
					// marker. With stats whose song title is "X", the dialog title becomes the
					// item title, two line separators, then "X", and the status, listener, peak,
					// maximum and bitrate lines are joined with line separators.
					if (stats != null && stats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = (stats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					// Stream stats carry no artist, album or year, so those fields are blanked and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream with no stats is remembered, so opening its info again skips
					// ListenerStatsTask and shows the dialog at once.
					if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local and the service playlists are updated together so the order stays the same
		// whichever one drives the next track.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// PLAYLIST_MODE is the first source getPlaybackOrder consults, so this choice also applies
		// to playlists built or loaded later. commit writes synchronously.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the local playlist directly.
		// REPEAT_MODE is read back when the playlist manager delivers a playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; callers switch on the button id they receive.
		Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok,listener)
				.setNegativeButton(android.R.string.cancel,listener)
				.setOnCancelListener((cancelListener))
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only if the service is playing this playlist; in every other case play is
		// shown, so exactly one of the two is visible whenever both views exist. Views are looked
		// up once and cached in the fields.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadHtml(String newHtml) {
		// True only for a non-null uri that differs from lastBadHtml. For example lastBadHtml "a"
		// and newHtml "b" gives true, newHtml "a" gives false, and null always gives false.
		boolean isNew = false;
		if (newHtml != null) {
			if (!newHtml.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	private void requestWriteSettingsPermission(final int which, int index) {
		pendingType = which;
		pendingIndex = index;
		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult matches; that method checks canWriteSettings again and resumes through
		// setSoundWithPermission. Cancel or back clears the pending pair.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Shows the specified text in the player's title field.
	 */
	private void setTitleText(String text) {
		// The text is stored even when the view is not found, so it can be saved and applied again
		// after recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void showToast(String text) {
		// Null or empty text is ignored instead of showing a blank toast.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 means take the text color of the toolbar theme; if no toolbar theme is set,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			primaryColor = color;
		}

		// The secondary color defaults to the primary one and is refined only when a toolbar theme
		// exists.
		secondaryColor = primaryColor;

		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
		}

		// These locals shadow the cached fields and look each view up again, so tinting does not
		// depend on the cache being filled.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch; the control background is then left as it is, but the text color is
		// still applied.
		if (color != -1) {
			swatchColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(textColor);
	}

	private void setRingtoneForItem(int index, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and telephony when a ringtone is asked for; each failure shows its own toast. The work
		// itself is done by SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = (this.playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) { // Live stream?
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone needs telephony.
						if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Radio112772.this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(Radio112772.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as its item id, which onContextItemSelected reads back.
		// An invalid index or missing playlist leaves the menu empty.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				// The ringtone entry also requires telephony, matching the check in
				// setRingtoneForItem.
				if (hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds to the AudioService and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Reread on each start so a preference changed elsewhere takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// The START action is bound with BIND_AUTO_CREATE; onServiceConnected does the playlist
		// hand-over.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, Radio112772.this, AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null; onStop unregisters and nulls them, so every
		// start re-registers exactly once. localBroadcastManager must already be set by onCreate.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes controls at once when the service was still bound from before; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; the playlist decides sameness through isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Carries the service's current track and state over to the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare runs before the playlists are compared.
				Playlist.prepare();
				// If the service already holds this very instance, no index work is needed.
				// Callers assign the field before calling, so this case means the service already
				// uses the new playlist.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing a different playlist keeps it; the new one is not handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when its item is the service's
					// current item; otherwise the current item is searched for in the new list,
					// first by item and then by uri. For example a current item whose uri sits at
					// position 4 in the new list makes 4 the new current index.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							servicePlaylistIndex = newPlaylist.indexOf(currentTrack);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					// An index of -1 or beyond the list leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, even after an
				// equal instance.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks the file at the path the service reports.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Unbinds from the AudioService and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist on leaving unless the manager is already saving or expanding, which
		// would otherwise overlap.
		if (playlistExpandable) {
			if (!Radio112772_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		// The cache sync task is cancelled and dropped so it cannot update the list after the
		// activity stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The time view is made visible so blinking does not leave it hidden at the next start.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unbinds also when the bind is still pending, so a connection requested in onStart never
		// outlives the visible period.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// Cached views are dropped and looked up again; updatePlaybackUi refreshes the title only
		// when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private static String getEventName() {
		// Gives "radio_event".
		String eventName = "Radio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	private void expandPlaylist() {
		// Builds an empty playlist with the path, order and owner, parks it in the manager's
		// static slot, and lets the manager fill it from the four resource arrays and save it to
		// the JSON file. The repeat mode set here is replaced by the saved one when
		// PLAYLIST_EXPANDED arrives, and that broadcast also stops the spinner started below.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112772_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112772/radio_playlist_485542_504518_112772";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Playlist newPlaylist = expander.build();
		Radio112772_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112772_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112772_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112772_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112772_track_types);

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112772_playlist.json");

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void updateRecyclerView() {
		// The adapter is created once and afterwards only given the new playlist, which keeps the
		// RecyclerView's state.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112772);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position stored under listIndex by savePlaybackState; 0 when nothing
		// was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstTrack = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstTrack);
			}
		}
		// Same launch-autoplay rule as onServiceConnected, so whichever of the two first has both
		// a playlist and a service plays the requested track or track 0.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && playlistChanged))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && playlistChanged))) {
					playTrack(0);
				}
			} else {
				// Nothing pending: return without touching startPlaybackPending.
				return;
			}
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		// A named preferences file separate from getPreferences, which holds the list position; it
		// stores PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// Sources in order: the stored PLAYLIST_MODE, the local playlist, the service, then
		// SEQUENTIAL. A stored name must match a ShuffleMode constant, since valueOf throws
		// otherwise.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				mode = Playlist.ShuffleMode.valueOf(modeName);
			}
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == RecyclerView.NO_POSITION) {
				firstItemPosition = 0;
			}

			// Remember the list position and the playlist's current track.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
					if (playlist != null) {
						// playerState is written by its enum name and the current index as an int,
						// both in the activity's private preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylistFile() {
		// The playlist travels through the manager's static setCurrentPlaylist, not the intent, so
		// it must be set before the service runs.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.action.SAVE", null, Radio112772.this, Radio112772_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112772_playlist.json");

		Radio112772_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private String getRingtoneTypeName(int which) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int resId = 0;
		switch (which) {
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
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no such runtime check, so the permission counts as granted.
		boolean granted = true;
		// Check permission needed to run setting ringtone process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE means
		// none.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// If the menu has not been created yet, refreshSpinning records the request and
		// onCreateOptionsMenu starts the animation once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void updatePlaybackUi() {
		// Does nothing without a service or while the service plays another playlist.
		if (audioService == null) {
			return;
		}

		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the title view is not cached,
				// which is the case after onStop and playTrack clear it.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				// A position of -1 is shown as "0:00".
				int nowPlaying = audioService.getPosition();
				if (nowPlaying != -1) {
					setTimeText(TimeFormatter.format(nowPlaying));
				} else {
					setTimeText("0:00");
				}
				// Starts the once-a-second progress loop while playing.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// The seek bar path also sets the progress, -1 included; without a seek bar only
				// the time text changes. Each branch reposts only while the service is playing.
				if (audioService != null) {
					if (seekBar != null) {
						int nowPlaying = audioService.getPosition();
						if (nowPlaying != -1) {
							seekBar.setProgress(nowPlaying);
							setTimeText(TimeFormatter.format(nowPlaying));
						} else {
							seekBar.setProgress(nowPlaying);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						int nowPlaying = audioService.getPosition();
						if (nowPlaying != -1) {
							setTimeText(TimeFormatter.format(nowPlaying));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

		// Each tick flips the time view between visible and invisible.
		this.blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

		// Configure toolbar.
		setToolbarTitle(R.string.Radio112772_activity_title);

		// Inflate the controls widget.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All three buttons route to onClick.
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

		// Set up the recycler view.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Picks a default station id once; it is used for the fallback share text.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean fromNotification = false;
		boolean showingTrackInfoDialog = false;
		// Restores the dialog and status fields saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			int lastSavedScrollY = 0;
			showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the state was saved counts as a showing dialog, which
			// also makes the playlist load below use a max age of 0.
			if (gettingTrackInfoItem != null) {
				showingTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			lastSavedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackInfoScrollY = lastSavedScrollY;
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// A spinner that was running is restarted once the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Rotation or a notification launch never restarts playback on its own.
		startPlaybackPending = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading or expanding, as after recreation, nothing new is
		// requested and the broadcast will deliver the playlist; the spinner resumes if it is
		// expanding.
		if (Radio112772_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112772_track_types, R.array.Radio112772_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio112772_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// An expandable playlist is loaded from the saved file through the manager; otherwise
			// it is built right here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112772_track_types, R.array.Radio112772_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingTrackInfoDialog) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio112772/radio_playlist_485542_504518_112772";
				expander = expander.addTracks(this, R.array.Radio112772_track_files, R.array.Radio112772_track_titles, R.array.Radio112772_track_descriptions, R.array.Radio112772_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updateRecyclerView();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// The current rotation is stored, -1 when no display is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayRotation = (display != null) ? display.getRotation() : -1;

		// Tints the controls from the toolbar theme before any swatch arrives.
		applyThemeColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so onCreate can treat the dialog as showing.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is saved only while dialog 2 is showing and its view exists;
		// otherwise the key is left out and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		// refreshSpinning is saved so a spin requested before the menu existed survives
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch so its callback does not show a dialog on a destroyed activity,
		// and drops the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called by Android when a new menu needs to be created for this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is shown, the share item is always pinned as an action with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spin requested earlier starts
		// now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu with false as its third argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Called by Android when the user makes a selection from one of the menus previously created by onCreateOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int itemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// The shuffle items leave processed false, so they are also passed to the superclass after
		// the mode is set.
		switch (itemId) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			// Repeat items are handled only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;

			// Stopping goes through a stop-action intent to the service rather than a direct call.
			case R.id.stop:
				processed = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio112772.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Share text, first match wins: the service's now-playing text unless it is no_track,
			// plus the uri of a remote current item; else describeTrack of this playlist's current
			// item; else "listening to" the station name.
			case R.id.share:
				processed = true;
				String summary = "";
				if (audioService != null && audioService.hasTrack()) {
					String now_playing = audioService.getNowPlayingText();
					if (now_playing != null && now_playing.length() > 0 && !now_playing.equals(getString(R.string.no_track))) {
						summary = getString(R.string.listening_to, now_playing);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (summary.length() > 0) {
							summary += " ";
						}
						summary += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					summary = describeTrack(playlist.getCurrentItem());
				}
				if (summary.length() == 0) {
					summary = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, summary);
				startActivity(intent);
				break;

			// The list position is saved before the playlist is rebuilt, so updateRecyclerView can
			// scroll back to it.
			case R.id.refresh:
				processed = true;
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				break;
		}
		if (!processed) {
			// Unhandled items go to the superclass.
			return super.onOptionsItemSelected(item) == true ? true : false;
		}
		return true;
	}

	/**
	 * Called by Android when an item of a track's context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		boolean actionDone = false;
		// The item id is the track index, and -1 means the item did not come from a track menu, so
		// it goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			processed = true;
			int groupId = item.getGroupId();
			// Track info is handled below; every other group is dispatched here.
			if (groupId != MENU_GROUP_TRACK_INFO) {
				switch (groupId) {
					// Write-settings is checked first; setSoundWithPermission then handles
					// external storage. The numbers 1 to 3 also serve as permission request codes.
					case MENU_GROUP_RINGTONE:
						if (this.ringtoneEnabled) {
							boolean granted = canWriteSettings();
							if (granted) {
								setSoundWithPermission(1, index);
							} else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;

					case MENU_GROUP_NOTIFICATION:
						if (this.notificationEnabled) {
							boolean granted = canWriteSettings();
							if (granted) {
								setSoundWithPermission(2, index);
							} else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;

					case MENU_GROUP_ALARM:
						if (this.alarmEnabled) {
							boolean granted = canWriteSettings();
							if (granted) {
								setSoundWithPermission(3, index);
							} else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;

					// Shares the chosen track's description, or the station name when it has none.
					case MENU_GROUP_SHARE:
						if (this.shareEnabled) {
							Intent shareIntent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(index);
								if (audioItem != null) {
									String summary = describeTrack(audioItem);
									if (summary.length() == 0) {
										summary = getString(R.string.listening_to, StationNames.getName(this, accentColor));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;

					// Playing and selecting do the same thing and both count for analytics.
					case MENU_GROUP_PLAYBACK:
						playTrack(index);
						actionDone = true;
						break;

					case MENU_GROUP_SELECT:
						playTrack(index);
						actionDone = true;
						break;

					// Pauses only when that row is the current track of the playlist the service
					// is playing; other rows are ignored.
					case MENU_GROUP_PAUSE:
						if (audioService != null && this.playlist != null) {
							boolean playlistIsPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
							boolean pauseThis = playlistIsPlaying && this.playlist.isCurrentIndex(index);
							if (pauseThis) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, Radio112772.this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case MENU_GROUP_STOP:
						if (audioService != null && this.playlist != null) {
							boolean playlistIsPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
							boolean stopThis = playlistIsPlaying && this.playlist.isCurrentIndex(index);
							if (stopThis) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, Radio112772.this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					// Downloads the track and then plays it. The play intent targets AudioService
					// with the index, playlist id, manager prefix and a load intent so the service
					// can reload the playlist, and separate request codes keep the two
					// PendingIntents apart.
					case MENU_GROUP_CACHE_PLAY: {
						if (this.playlist != null) {
							AudioItem audioItem2 = this.playlist.getItem(index);
							boolean enableAction = audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream();
							if (enableAction) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem2.title;
								Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112772_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
								}
								Intent loadIntent = Radio112772_PlaylistManager.createLoadIntent(this, "Radio112772_playlist.json");
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// request is sent as a DOWNLOAD intent with the autoplay
									// extras.
									if (cacheService != null) {
										cacheService.download(audioItem2.uri, false, true, autoplayIntent);
									} else {
										Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem2.uri);
										downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(downloadIntent);
									}
									actionDone = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					// Plain download without autoplay, only for downloadable tracks that are not
					// live streams.
					case MENU_GROUP_CACHE_DOWNLOAD: {
						if (this.playlist != null) {
							AudioItem audioItem2 = this.playlist.getItem(index);
							boolean enableAction = audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream();
							if (enableAction) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem2.uri);
								} else {
									Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem2.uri);
									downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					}

					// Needs the bound cache service; there is no intent fallback for cancelling.
					case MENU_GROUP_CACHE_PAUSE: {
						if (this.playlist != null && cacheService != null) {
							AudioItem audioItem2 = this.playlist.getItem(index);
							if (audioItem2 != null) {
								cacheService.cancelDownload(audioItem2.uri);
							}
						}
						break;
					}

					// Stops playback when this row is the service's current track, resets the
					// row's cached progress to 0, and redraws the list when anything changed.
					case MENU_GROUP_CACHE_STOP: {
						boolean refresh = false;
						if (audioService != null && this.playlist != null) {
							boolean playlistIsPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
							boolean stopThis = playlistIsPlaying && this.playlist.isCurrentIndex(index);
							if (stopThis) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getUri(index), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
								refresh = true;
							}

							if (refresh) {
								RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
								if (currentAdapter != null) {
									currentAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					// Deletes the cached file for the row through the bound service or, unbound,
					// through a DELETE intent.
					case MENU_GROUP_CACHE_DELETE: {
						if (this.playlist != null) {
							AudioItem audioItem2 = this.playlist.getItem(index);
							if (audioItem2 != null) {
								if (cacheService != null) {
									cacheService.deleteFromCache(audioItem2.uri);
								} else {
									Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem2.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					}

					// Any other group falls through to the superclass.
					default:
						processed = false;
						break;
				}
			} else {
				// Only records the item and shows progress dialog 3; onPrepareDialog then starts
				// the fetch.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			}
		}

		if (!processed) {
			return super.onContextItemSelected(item) == true ? true : false;
		}

		// Analytics calls run only for actions that started playback or a download.
		if (actionDone) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. With the setting now
		// granted, the stored action resumes and external storage is still checked; otherwise the
		// pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission and name the sound type; the index is the
		// one stored before the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared on every result, the superclass codes included.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused by showDialog. trackInfoView is kept
		// so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears showingTrackInfo so it is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				return builder;

			// Cancelling the spinner aborts a running task and removes the dialog so the next
			// showDialog(3) builds it fresh; with no task running it does nothing.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called on every showDialog, so dialog 2 is refilled from the current fields and dialog 3
		// starts a new fetch each time it is shown.
		super.onPrepareDialog(id, dialog);

		final AudioItem item;
		// Each section's heading, rule and text are shown only when its value is non-empty. For
		// example an empty artist hides all three artist views.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoArtist);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				descriptionView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoAlbum);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				descriptionView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoYear);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				descriptionView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoShoutcast);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The saved scroll position is applied after layout by posting to the
						// scroll view; this happens only when a description is shown.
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
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams not recorded in lastBadHtml get listener stats from ListenerStatsTask;
			// a recorded one opens at once with empty stats.
			item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						ListenerStatsTask.LoadCallback listener = new ListenerStatsTask.LoadCallback() {
							@Override
							public void onLoaded(ListenerStats stats) {
								// Runs when the stats task finishes; the spinner is removed on the
								// main thread and showTrackInfo posts the rest.
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
								showTrackInfo(item, stats);
							}
						};
						ListenerStatsTask streamInfo2 = new ListenerStatsTask(listener);
						infoTask = streamInfo2;
						streamInfo2.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					// Other tracks read tags through a TrackInfoCallback. Its stats are always
					// empty, so the stream section stays blank and the title is the item's own,
					// while artist, album and year come from the tags or are blank.
					gettingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							final ListenerStats stats = ListenerStats.empty();
							infoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										String shoutcast = "";
										if (stats != null && stats != ListenerStats.empty()) {
											String lineSeparator = System.getProperty("line.separator");
											if (stats.getSongTitle().length() > 0) {
												trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
											} else {
												trackInfoTitle = item.title;
											}
											shoutcast =(stats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
											shoutcast += lineSeparator;
											shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
											shoutcast += lineSeparator;
											shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
											shoutcast += lineSeparator;
											shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
											shoutcast += lineSeparator;
											shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
										} else {
											trackInfoTitle = item.title;
										}
										trackInfoShoutcast = shoutcast;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewBadHtml(item.uri);
									}
								});
							}
						}
					};

					// Assets are opened by path, with the playlist folder prepended when one is
					// set; if openFd fails, the dialog opens with the item's own data only.
					if (item.isAsset()) {
						AssetInfoTask assetInfo = new AssetInfoTask(listener);
						infoTask = assetInfo;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetInfo.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, ListenerStats.empty());
									}
								});
							}
						}
					} else {
						// Any other item is read from its uri by StreamInfoTask.
						StreamInfoTask streamInfo = new StreamInfoTask(listener);
						infoTask = streamInfo;
						streamInfo.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no item to fetch the spinner is just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called by Android when this Activity will be pushed to the background.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus lastStatus = Radio112772_PlaylistManager.readStatus(this);
			if (lastStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (lastStatus == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and its current index, 0 when there is no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio112772.this, audioService.getClass());
					intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio112772.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio112772.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio112772.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio112772.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored order, with a toast.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again once the delayed ad load fires.
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Starts playing the given track of the playlist through the AudioService.
	 */
	private void playTrack(final int trackIndex) {
		// The current index is set before anything else, so the service starts at it and the list
		// highlights it.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// The item comes from the adapter; with no adapter or no item at that index nothing is
		// started.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio112772.this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi take the title from the
				// service again.
				trackTitleView = null;
				// Without a live connection the play intent is also bound, and onServiceConnected
				// finishes the update.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service is playing another playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
				switch (newState) {
					// Preparing shows the pause button early, stops blinking and resets the time
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Paused shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Stopped resets the seek bar and time, shows play, stops blinking and clears
					// the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
				if (currentAdapter != null) {
					currentAdapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text follows the SEEK_POSITION extra, 0 when it is missing; the seek
				// bar follows it only when cached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While stopped, real text is blanked unless the title
				// already reads no_track.
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");

				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results are received and ignored.
			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceHasThisPlaylist is worked out against the old playlist before it is replaced;
			// a service with no playlist counts as having it.
			if ("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceHasThisPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasThisPlaylist = true;
				}

				// A loaded playlist always starts with the saved repeat mode and with the order from
				// getPlaybackOrder, whatever was saved with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// The saved repeat mode and the current order are always applied to the loaded
				// playlist, whatever was saved with it.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				// The loaded playlist comes through the manager's static slot, not the intent.
				Playlist loadedPlaylist = Radio112772_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateRecyclerView();

					// The playlist is saved again so the file holds the modes just applied.
					savePlaylistFile();

					if (serviceHasThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist starts the blinking time again.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resources instead.
				expandPlaylist();
			} else if ("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without saving, since the expand request asked the
				// manager to save; the spinner is stopped in every case.
				boolean serviceHasThisPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasThisPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Radio112772_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateRecyclerView();
					if (serviceHasThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.ixlevan.usaeasylistening.Radio112772.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only an expanding error stops the spinner; saving and loading errors leave
					// the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * what the service is playing, then redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every access goes through owner, which must be set before execute.
		 */
		Radio112772 owner;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean somethingChanged = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// Caching switch and auto-download switch are read once per pass.
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another playlist, currentTrack is the empty item, so
					// isCurrent is false for every row.
					AudioItem currentTrack = (playlistIsPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int n = owner.playlist.size();
					for (int index = 0; index < n && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							// A downloaded flag whose file is gone, or with caching off, is
							// cleared. A DOWNLOADED state without the flag gets the flag when the
							// file exists, or else falls back to NONE.
							if (owner.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
										owner.cacheService.setItemFlag(uri, false);
										somethingChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream tracks are
								// started.
								if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) && (!playlistIsPlaying || !isCurrent)) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; any other service state leaves its status alone.
							if (playlistIsPlaying && isCurrent) {
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								owner.cacheService.setItemStatus(uri, newState);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without an audio service only the file reconciliation runs.
					final int n = owner.playlist.size();
					for (int index = 0; index < n && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(somethingChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Nothing is redrawn after cancellation, or when the pass changed nothing.
			Boolean changed = (Boolean)result;
			if (this.isCancelled()) {
				return;
			}
			if (changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Clears the fetch fields, as the dialog code does when a fetch ends.
	 */
	void resetTrackInfo()  { infoTask = null; gettingTrackInfoItem = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
