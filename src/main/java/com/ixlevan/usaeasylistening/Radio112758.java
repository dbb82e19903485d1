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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Radio112758 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean ready = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader loadTask;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True from the moment bindService is requested until onStop, so onStart and playTrack do not
	 * bind a second time before onServiceConnected fires; onStop unbinds when either this or
	 * serviceBound is set.
	 */
	private boolean serviceStarting = false;
	/**
	 * Records a refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and the value is saved and restored
	 * across recreation.
	 */
	private boolean progressRunning;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded from its resource arrays.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification; updatePlaylistView
	 * or onServiceConnected consumes it by playing track 0 when the service is free.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaylistCacheTask cacheSyncTask;
	/**
	 * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultId, and the share
	 * actions pass it to StationNames.getName for fallback text.
	 */
	int accentColor = -1;
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These two carry a pending sound request through the runtime-permission dialog and the
	 * write-settings screen; -1 in either means nothing is pending, and every path that ends the
	 * request resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
	private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TITLE = "TrackInfoTitle";
	private static final String STATE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_ARTIST = "TrackInfoArtist";
	private static final String STATE_YEAR = "TrackInfoYear";
	private static final String STATE_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_START_PROCESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the text of the visible toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int toolbarTextColor = -536870913;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread, which
	 * the dialog and view calls they make need.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text shown in the title view; saved in the instance state and compared with the
	 * no-track text when playback stops.
	 */
	private String statusText;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track-info dialog so onPrepareDialog can fill
	 * it and onSaveInstanceState can keep it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null while the progress dialog is meant to be up,
	 * and saved so a recreated activity resumes the lookup.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose statistics lookup failed; volatile so a write from the
	 * lookup's error callback is seen by the main thread whichever thread makes it.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. A title is
	 * followed by the non-empty album, artist and year in parentheses, comma separated, and a
	 * remote item also gets its uri after a space; without a title only the uri is used. Example:
	 * title "Morning", no album, artist "Ann", year "1999" gives "Morning (Ann, 1999)". A null
	 * item, or one with no title and no uri, yields listening_to formatted with "", which both
	 * share paths compare against to fall back to the station name.
	 */
	private String getListeningText(AudioItem item) {
		String fullTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				fullTitle = title;

				// The branches below put commas only between fields that are present, so album "A"
				// with year "Y" gives " (A, Y)" and year alone gives " (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					fullTitle += " (";

					if (hasAlbum) {
						fullTitle += album;

						if (hasArtist) {
							fullTitle += ", " + artist;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasArtist) {
						fullTitle += artist;

						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}

					fullTitle += ")";
				}
				// Only reached when there is a title, so a remote item's uri is never appended
				// twice.
				if (item.isRemote()) {
					if (fullTitle.length() > 0) {
						fullTitle += " ";
					}
					fullTitle += item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					fullTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, fullTitle);
	}

	/**
	 * Stores the request, then checks storage write permission. If it is missing the request
	 * either goes through an explanatory dialog or straight to the system prompt, and its answer
	 * comes back in onRequestPermissionsResult; if it is granted the sound is set at once and the
	 * pending request is cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field as the request code so
								// onRequestPermissionsResult can map the answer back to the sound
								// type.
								ActivityCompat.requestPermissions(Radio112758.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							// Any button other than OK, including Cancel, drops the pending
							// request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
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
			} else {
				// The request code equals the sound type, which is what onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(Radio112758.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
			switch (type) {
				// The request code is translated to the ringtone type that setRingtone and
				// getTypeName accept.
				case REQUEST_PERMISSION_SET_RINGTONE:
					setRingtone(trackIndex, 1);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, 2);
					break;

				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setRingtone(trackIndex, 4);
					break;
			}
			// Cleared here because this path has already done the work, so nothing is left for a
			// later callback.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, limited by ageMillis; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers
	 * pass 86400000 ms, one day, or 0 while a track-info dialog is shown or pending.
	 */
	private void requestPlaylistLoad(long ageMillis) {
		Intent msg = new Intent("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.action.LOAD", null, this, Radio112758_PlaylistManager.class);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112758_playlist.json");
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(msg);
	}

	/**
	 * Ends a lookup and shows its result. The task and item are cleared at once so a cancel of the
	 * progress dialog has nothing left to cancel; the dialog work is posted to the handler because
	 * callers may run inside dialog preparation or a task callback.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					String shoutcast = "";

					// A null stats object, or the very object returned by ListenerStats.empty(),
					// counts as no statistics, and the title stays the item title alone.
					if (stats == null || stats == ListenerStats.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						// With a song title the dialog title becomes item title, a blank line,
						// then song title; for example "Station" and "Song" give "Station", an
						// empty line, "Song".
						trackInfoTitle = stats.getSongTitle().length() > 0
								? item.title + newline + newline + stats.getSongTitle()
								: item.title;
						// One line each for online or offline (from a non-zero status), current
						// and unique listeners, peak, maximum and bitrate, joined with the
						// platform line separator.
						shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, stats.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Blank artist, album and year make onPrepareDialog hide those sections; only
					// title, the statistics block and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top; only a restored dialog keeps a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to the activity's playlist, to the playlist the service holds (which may be
	 * a different playlist), and to the PLAYLIST_MODE preference that getShuffleModeSetting reads
	 * first. A null or empty message skips the toast, which the options-menu paths rely on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist ap = audioService != null ? audioService.getPlaylist() : null;

		if (ap != null) {
			ap.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is changed through its setRepeatMode method,
	 * and the REPEAT_MODE preference is what PlaylistManagerReceiver applies to every newly loaded
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, so callers switch on the button value; back or touching
	 * outside goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,listener)
				.setNegativeButton(android.R.string.cancel,listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this activity's playlist; in
	 * every other case play shows, so a different screen's playback never shows a pause button
	 * here.
	 */
	private void updateControls(boolean playing) {
		boolean playingThis = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise checks
	 * that a file exists at the path the cache service maps the name to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True only for a non-null uri that is not the last stream whose statistics failed;
	 * onPrepareDialog uses it to skip a second network attempt for a failing stream.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not write system settings. OK opens the system write-settings screen
	 * for this app; the return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which
	 * reuses the stored type and index.
	 */
	private void setRingtoneRequest(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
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
	 * Hands a freshly loaded playlist to the service while keeping the track the service is on.
	 * Callers set the playlist field to newPlaylist first, so the equals test asks whether the
	 * service already holds this playlist; if it holds a different one, the index is realigned, or
	 * the method returns without touching the service when that playlist is not the same playlist
	 * at all.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Example: the service index is 3 but item 3 is not the service's current
					// item, so the current item is looked up in the new playlist, first by item
					// and then by uri; if it is found at 5, the new playlist's index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();

						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// A lookup that found nothing leaves -1, and the new playlist keeps its own
					// index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so the new playlist reports the same state as the
				// one it replaces.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Also reached when the service held no playlist, in which case the new playlist is
			// handed over without any index work.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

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
	 * A color of -1 means take the text color of the toolbar theme; if that theme is missing,
	 * themeColor keeps its previous value. toolbarTextColor is derived from the result, then the
	 * play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
	 * their color, and the title and time texts get the same color.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			themeColor = color;
		}

		toolbarTextColor = themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

  		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

  		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

  		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(themeColor);
		}

  		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(themeColor);
		}

  		imageView = (ImageView)findViewById(R.id.stop);

		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs its checks in order and stops at the first failure with a toast: storage mounted,
	 * playlist present, index valid, not a live stream, and for type 1 a phone radio. On success
	 * the item, its folder and the type go to SetRingtoneService. getTypeName throws for any type
	 * other than 1, 2 or 4, so callers must stick to those.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
		}

		if (!mExternalStorageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone needs a phone; notification and alarm sounds can still be set on a
		// device without one.
		if (!hasPhoneService() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The item is read through the adapter rather than the playlist, so with no adapter or an
	 * index the adapter rejects, nothing is sent to the service. The play intent goes through
	 * startService so playback continues when the activity unbinds.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes updateFromService set the title again, because it
			// only writes the title while trackTitleView is null.
			trackTitleView = null;

			// When not bound yet, binding is started and onServiceConnected calls
			// updateFromService once the connection exists.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateFromService();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps 1, 2 and 4 to their display names for the toasts in setRingtone; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int resId;

		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112758_activity_title);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
	 * descriptor is staged as the manager's current playlist first, then the array resource ids
	 * travel in the EXPAND intent, and SAVE_AFTER_EXPANDING asks for the result to be written to
	 * the playlist file. The animation started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent msg = new Intent("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112758_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112758/radio_playlist_485542_504518_112758";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio112758_PlaylistManager.setCurrentPlaylist(expander.build());
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112758_track_files);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112758_track_titles);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112758_track_descriptions);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112758_track_types);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112758_playlist.json");
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, scrolls to
	 * the row saved by savePlaylistPosition, then consumes any pending auto-play. With no playlist
	 * or no service nothing is consumed, so onServiceConnected can do it later.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112758));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences state = getPreferences(MODE_PRIVATE);

		if (state != null) {
			int index = state.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist; a paused track of this same playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}

				// The explicit track is consumed whether or not it played, so a later call does
				// not start it again.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			} else {
				// Neither an explicit track nor a pending auto-play: return without touching
				// autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A preferences file with a fixed name shared by the shuffle and repeat settings, unlike
	 * getPreferences in savePlaylistPosition, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins; without it the activity playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode setting = null;
		SharedPreferences settings = getPrefs();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null) {
			setting = Playlist.ShuffleMode.valueOf(savedMode);
		}

		// Without a saved mode, the fallbacks below are used.
		if (setting == null) {
			if (playlist != null) {
				setting = playlist.shuffleMode;
			} else if (audioService != null) {
				setting = audioService.getShuffleMode();
			} else {
				setting = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return setting;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index; commit writes synchronously, so the values exist before the
	 * activity goes on to stop.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if (state != null) {
				SharedPreferences.Editor editor = state.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped; most UI updates are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android 6.0 writing system settings needs the user's explicit grant; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having a phone; only an explicit PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasPhoneService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	private void startRefreshAnimation() {
		boolean started;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			started = false;
		} else {
			// No menu item yet; start once the options menu is created.
			started = true;
		}

		progressRunning = started;
	}

	/**
	 * Collapses the refresh item's action view if there is one and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/**
	 * Pulls title, position and play state from the service; does nothing unless the service holds
	 * this activity's playlist.
	 */
	private void updateFromService() {
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			return;
		}

		if (audioService.hasTrack()) {
			// Only refreshes the title after the cached view was dropped, as playTrack and onStop
			// do, so broadcast titles are not overwritten on every call.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int msecs = audioService.getPosition();

			// getPosition returns -1 when there is no position, which shows as "0:00"; otherwise
			// milliseconds are formatted by TimeFormatter.
			setTimeText(msecs != -1 ? TimeFormatter.format(msecs) : "0:00");
			// Starts the one-second polling chain of progressRunnable while playing.
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		boolean isPlaying = audioService.isPlaying();

		updateControls(isPlaying);
	}

	/**
	 * Stages the current playlist as the manager's current one and sends SAVE with the playlist
	 * file name; a PLAYLIST_SAVED or ERROR broadcast follows.
	 */
	private void savePlaylistToStorage() {
		Intent msg = new Intent("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.action.SAVE", null, this, Radio112758_PlaylistManager.class);
		msg.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112758_playlist.json");
		Radio112758_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msg);
	}

	/**
	 * Background pass that reconciles each playlist track's cache entry with the cache settings
	 * and with what the service is playing. The activity field must be assigned before execute,
	 * since doInBackground dereferences it; the result is a Boolean telling onPostExecute whether
	 * the list must be redrawn.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio112758 activity;

		@Override
		protected final Object doInBackground(Object[] noparams) {
			Playlist _playlist = activity.playlist;

			if (_playlist != null && activity.audioCacheService != null) {
				boolean changed = false;
				// pinSetting decides whether downloaded files may stay marked as downloaded;
				// queueSetting decides whether queued entries are downloaded now.
				boolean pinSetting = CacheSettings.isCacheEnabled();
				boolean queueSetting = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in, so no track here
					// matches.
					AudioItem folderItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem folder = activity.playlist.getItem(i);

						if (folder != null) {
							String uri = folder.uri;
							boolean trackMatches = folder.isSameAs(folderItem);

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);

								// A track flagged as downloaded loses the flag when caching is off
								// or its file is missing; an unflagged entry in DOWNLOADED state
								// gets the flag back if its file exists, or is reset to NONE.
								if (item.downloaded) {
									if (!pinSetting || !activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (pinSetting && activity.isCachedFileAvailable(item.fileName)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// The state was read before the updates above, so a reset made in
								// this pass does not change which branch below runs.
								CacheItem.CacheState state = item.state;

								// Queued entries start downloading only when auto-download is on
								// and the track is downloadable and not a live stream.
								if (queueSetting && state == CacheItem.CacheState.QUEUED) {
									if (folder.isDownloadable() && !folder.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(folder.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playlistMatches || !trackMatches) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status mirrors the service even without an
							// existing cache entry: streaming or playing while playing, paused
							// while paused.
							if (playlistMatches && trackMatches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; no play state is
					// touched.
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem folder = activity.playlist.getItem(i);

						if (folder != null) {
							String uri = folder.uri;

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);

								if (item.downloaded) {
									if (!pinSetting || !activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
									} else {
										// Entries that are already consistent are skipped so they
										// do not mark the pass as changed.
										continue;
									}
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (pinSetting && activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}

				return new Boolean(changed);
			}

			return new Boolean(false);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw even if it changed entries.
			Boolean updateNeeded = (Boolean)result;

			if (!isCancelled()) {
				if (updateNeeded && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		PlaylistCacheTask() {
			super();
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist with
	 * the repeat mode from REPEAT_MODE (default OFF) and the shuffle mode from
	 * getShuffleModeSetting; NOT_LOADED falls back to expanding from resources; ERROR only matters
	 * for expansion, which stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean useAsAudioPlaylist;

			if ("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service takes the new
				// playlist only if it has none or holds this activity's old one.
				useAsAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist newPlaylist = Radio112758_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist == null) {
					// Without a staged playlist nothing changes and the screen keeps the old list.
					return;
				}

				playlist = newPlaylist;
				// Repeat and shuffle are taken from the settings, overriding whatever the loaded
				// file held.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				applyPlaylist(playlist);
				updatePlaylistView();
				// The merged playlist is written back through the manager.
				savePlaylistToStorage();

				if (useAsAudioPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				updateFromService();

				// A paused track of this playlist starts the time text blinking, matching the
				// Paused broadcast.
				if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if ("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is rebuilt from the resource arrays; PLAYLIST_EXPANDED
				// follows.
				expandPlaylist();
			} else if ("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				useAsAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist newPlaylist = Radio112758_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updatePlaylistView();

					if (useAsAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist was staged, so the refresh animation always ends on
				// this broadcast.
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");

				if (status != null) {
					// An unknown status name makes valueOf throw IllegalArgumentException.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows the audio service's broadcasts, but returns at once unless the service holds this
	 * activity's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
				boolean isPlaying = false;

				// Each state sets the buttons; every state but Paused also stops the blinking and
				// leaves the time text visible.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// A track being prepared already counts as playing, so pause shows while
					// buffering, and the title comes from the service.
					case Preparing:
						isPlaying = true;
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(isPlaying);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Playing:
						isPlaying = true;
						// updateFromService restarts the one-second progress polling for the
						// running track.
						updateFromService();
						updateControls(isPlaying);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						isPlaying = false;
						updateControls(isPlaying);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the seek bar and time, and blanks the title unless it already
					// reads as no track.
					case Stopped:
						isPlaying = false;
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updateControls(isPlaying);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Redraws all rows so the per-track state indicators follow the new playback
				// state; recyclerView must be set, as onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
        		}
			} else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds; a missing extra gives 0.
					int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string; while the service is stopped any other
				// text is blanked instead, unless the title already reads as no track. Example:
				// stopped with title "Song A" and new text "Song B" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service is
	 * playing; the chain ends on the first run that finds it not playing. A -1 position shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				String timeText;

				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();

					if (position != -1) {
						timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; the Paused state starts it, and
	 * the other states and onStop stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * On connection the service is taken from the binder's serviceRef, the UI is refreshed, and
	 * the playlists are reconciled: an empty service gets this playlist, and a service holding the
	 * same playlist has its instance adopted so the activity and the service share index and
	 * state. A service holding some other playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateFromService();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist == null || audioService == null) {
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				// Adopting the service's instance means later index changes made here are seen by
				// the service too; the adapter is switched to that same instance.
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// Pending auto-play checks the service state first, as updatePlaylistView does.
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
			// The explicit track wins over autoPlayPending, and both are cleared whether or not
			// playback started, so a reconnection does not auto-play again.
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (canAutoPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The cache service is pointed at audio_cache.dat, then Radio112758_cache.dat is
			// passed to mergeAndDelete.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112758_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			loadTask = null;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 leaves the controls' background alone; the text color is passed on to
	 * applyThemeColor, where -1 means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112758_activity_title);

		// The controls live in a stub; setInflatedId with NO_ID keeps the inflated layout's own
		// root id instead of replacing it with another.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// From here on recyclerView is assumed non-null; playTrack and the receivers dereference
		// it without checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean trackInfoPending;

		// trackInfoPending is true when the info dialog was showing or a lookup was still running,
		// so the reload below does not use the one-day limit.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring progressRunning lets onCreateOptionsMenu restart an animation that was
			// waiting for the menu.
			progressRunning = savedInstanceState.getBoolean(STATE_START_PROCESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A restored activity or one opened from a notification must not start playback on its
		// own.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built at once from the resource arrays; when it is busy its result will
		// arrive through PlaylistManagerReceiver.
		if (!Radio112758_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112758_track_types, R.array.Radio112758_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The fixed playlist uses the saved shuffle setting but always starts with repeat
				// OFF.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio112758/radio_playlist_485542_504518_112758";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio112758_track_files,
						R.array.Radio112758_track_titles, R.array.Radio112758_track_descriptions,
						R.array.Radio112758_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeSetting();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these two come from the saved state, so they are only computed
				// on a fresh launch.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112758_track_types, R.array.Radio112758_track_files);
			}
			// An expansion already running gets its animation back; it stops on PLAYLIST_EXPANDED
			// or an error.
			if (Radio112758_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			initialRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may tint again later.
		applyThemeColor(-1);
	}
	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
	 * move the service when it holds this playlist, otherwise only the local index and the list;
	 * shuffle toggles from the saved setting; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to
	 * OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	/**
	 * Negative indexes are ignored; any other index plays through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry's item id is the track index and its group id is the action, which
	 * onContextItemSelected decodes. The ringtone entry also needs a phone, since setRingtone
	 * refuses a ringtone without one.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			boolean hasTitle = false;

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				hasTitle = true;
			}
			if (!hasTitle) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Decodes the group id as the action and the item id as the track index; an id of -1 and
	 * unknown groups go to the base class. Every known group ends by returning true, even when its
	 * conditions fail and it breaks out of the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(trackIndex);

				if (trackInfo != null) {
					trackInfo.type.isLiveStream();
					trackInfoItem = trackInfo;
					// Only opens the progress dialog; onPrepareDialog sees trackInfoItem and
					// starts the actual lookup.
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// With write-settings access the storage permission is checked next; without
					// it the user is first sent to the system settings screen.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
					} else {
						setRingtoneRequest(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
					}
					return true;
				}

				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						setRingtoneRequest(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
					}
					return true;
				}

				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
					} else {
						setRingtoneRequest(REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
					}
					return true;
				}

				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackToShare = playlist != null ? playlist.getItem(trackIndex) : null;

						if (trackToShare != null) {
							String shareData = getListeningText(trackToShare);

							// A track that yields only the empty listening text is shared under
							// the station name instead.
							if (shareData.equals(getString(R.string.listening_to, ""))) {
								shareData = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareData);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

					return true;
				}

				break;

			// Downloads the track and starts it when the download completes. The PLAY intent
			// carries the index, playlist id, manager prefix, optional title and a pending intent
			// that reloads the playlist file, so the service can rebuild the playlist if needed.
			// Each pending intent takes its own RequestCodes.next() value so the system does not
			// merge it with an earlier one.
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = track.title;
						Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112758_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
						}

						Intent loadIntent = Radio112758_PlaylistManager.createLoadIntent(this, "Radio112758_playlist.json");
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// No pending intent means playback could not be scheduled, so nothing is
						// downloaded.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A connected cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent that asks for auto-play.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}

				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}

				break;

			// Needs a connected cache service; without one the click is consumed and nothing
			// happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}

				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause, stop and reset only act on the track the service is currently on
					// within this same playlist.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				break;

			// The current track is stopped, and its saved progress goes back to 0 when the cache
			// service is connected; any other track only has its progress reset, and only with a
			// cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					boolean changed = false;

					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(track.uri);
						} else {
							Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	/**
	 * Shows share as an action when enabled and keeps the refresh item only when the playlist can
	 * be expanded. Finding the refresh item is the moment a deferred animation can start, which
	 * progressRunning records.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Shuffle choices also go to the base class; repeat choices are handled here only when there
	 * is a playlist. Share builds its text from the service's now-playing text plus a remote
	 * item's uri, or from the playlist's current track, and falls back to the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean dismissMenu = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				dismissMenu = super.onOptionsItemSelected(item);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				dismissMenu = super.onOptionsItemSelected(item);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					dismissMenu = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					dismissMenu = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					dismissMenu = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.share:
				String status = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A remote item's uri is appended after a space, as in getListeningText.
					if (currentItem != null && currentItem.isRemote()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					status = getListeningText(currentItem);
				}

				if (status.length() == 0 || status.equals(getString(R.string.listening_to, ""))) {
					status = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}
				break;

			// The list position is saved before the rebuild so updatePlaylistView can scroll back
			// to it.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				dismissMenu = super.onOptionsItemSelected(item);
				break;
		}

		return dismissMenu;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Binds the audio service unless a binding exists or is pending, then registers the three
	 * local receivers. Each receiver field is nulled in onStop, so the null checks register
	 * exactly once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter iffy = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");

			iffy.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iffy.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			iffy.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			iffy.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			iffy.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iffy);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iffy = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");

			iffy.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			iffy.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iffy);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iffy = new IntentFilter("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_LOADED");

			iffy.addAction("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iffy.addAction("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iffy.addAction("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iffy.addAction("com.ixlevan.usaeasylistening.Radio112758.PlaylistManager.broadcast.ERROR");
			iffy.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, iffy);
			}
		}
		// The service may not be bound yet, in which case this returns at once and
		// onServiceConnected refreshes instead.
		updateFromService();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * On coming back to an expandable playlist the manager's last status decides the action:
	 * EXPANDED expands again, SAVED reloads the file with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio112758_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list position survives even if the activity is killed
		// without stopping.
		savePlaylistPosition();
		retainingInstance = false;
	}
	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache pass, unbinds, stops blinking, and unregisters the receivers. Cached views are dropped
	 * so they are found again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean saving = Radio112758_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylistToStorage();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending binding is also unbound, so a connection requested but not yet made does not
		// outlive the stop.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		blinkTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * The progress dialog's cancel stops a running lookup and clears the item so
	 * onSaveInstanceState will not resume it. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog; both OK and cancel mark it as no longer shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
		}

		return super.onCreateDialog(id);
	}
	/**
	 * For the info dialog, each section's heading, divider and text are shown only when the
	 * matching field is non-empty; a missing title falls back to the no-title text. For the
	 * progress dialog this is where the lookup starts, chosen by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after layout has measured the new
							// text; a restored offset would otherwise be clamped to the old
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}

			return;
		}
		if (id != DIALOG_ID_GETTING_TRACK_INFO) {
			return;
		}
		final AudioItem item = trackInfoItem;
		// With nothing to look up the dialog is removed through a posted runnable rather than
		// here, inside its own prepare call.
		if (item == null) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				});
			}

			return;
		} else if (item.type.isLiveStream()) {
			// A stream that already failed skips the network and shows its info without
			// statistics.
			if (isNewHtml(item.uri)) {
				trackInfoItem = item;
				ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {
					@Override
					public void onLoaded(final ListenerStats stats) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// No statistics means the lookup gave nothing to show, so the
									// task is cleared and the progress dialog removed.
									if (stats == null) {
										trackInfoTask = null;
										trackInfoItem = null;

										if (timeCurrentView != null) {
											timeCurrentView.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
												}
											});
										}

										return;
									}

									showTrackInfo(item, stats);
								}
							});
						}
					}

					@Override
					public void onError(String url, int errorCode) {
						// Remembering the failing uri makes the next request for this stream go
						// straight to the no-statistics path.
						lastBadHtml = item.uri;
					}
				};
				ListenerStatsTask streamInfoTask = new ListenerStatsTask(callback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] {item.uri});
			} else {
				showTrackInfo(item, ListenerStats.empty());
			}

			return;
		}
		trackInfoItem = item;
		// Files and assets have no listener statistics, so the callback always shows the item with
		// empty stats.
		TrackInfoCallback callback = new TrackInfoCallback() {
			@Override
			public void onTrackInfo(final TrackInfo info) {
				final ListenerStats stats = ListenerStats.empty();
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (stats == null) {
								trackInfoTask = null;
								trackInfoItem = null;

								if (timeCurrentView != null) {
									timeCurrentView.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
										}
									});
								}

								return;
							}

							showTrackInfo(item, stats);
						}
					});
				}
			}
		};

		// An asset is opened as a file descriptor under the playlist's folder when there is one;
		// example: folder "music" and uri "a.mp3" open "music/a.mp3".
		if (item.isAsset()) {
			AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

			trackInfoTask = assetInfoTask;

			String filename = null;

			try {
				filename = item.uri;

				String path = playlist != null ? playlist.folder : null;

				if (path != null && !"".equals(path)) {
					path = path + "/" + filename;
				} else {
					path = filename;
				}
				assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
			} catch (IOException ioe) {
				ioe.printStackTrace();
				trackInfoTask = null;
				trackInfoItem = null;

				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					});
				}

				return;
			}
		} else {
			StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
			trackInfoTask = streamInfoTask;
			streamInfoTask.execute(new String[] {item.uri});
		}
	}
	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so its callback does not post dialog work for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Saves everything onCreate restores; the scroll offset is read from the live dialog view
	 * because trackInfoScrollY itself only changes when state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem item = trackInfoItem;

		if (item != null) {
			// Saved only during a lookup, so the restored activity knows to resume it.
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TITLE, trackInfoTitle);
		outState.putString(STATE_ALBUM, trackInfoAlbum);
		outState.putString(STATE_ARTIST, trackInfoArtist);
		outState.putString(STATE_YEAR, trackInfoYear);
		outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROCESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The request code is the sound type passed to requestPermissions; the track index comes from
	 * the stored field. A denial does nothing more, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, 1);
				}

				break;

			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, 2);
				}

				break;

			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, 4);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	/**
	 * Back from the write-settings screen: if access was granted the stored request runs again,
	 * now starting at the storage-permission check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void resetTrackInfo()  { trackInfoTask = null; trackInfoItem = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
