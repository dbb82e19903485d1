/*
 * Drives a radio playlist screen. It builds or requests a Playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests to AudioService as intents, while also
 * binding to that service to query its state directly. Loading, expanding and saving the playlist
 * run in Radio112746_PlaylistManager, and its broadcasts replace the shared playlist field and
 * resync the adapter and the service. onStart binds and registers the local receivers that onStop
 * unregisters, so service and playlist updates reach the screen only while it is started.
 * Context-menu entries start ringtone, share, track-info and cache actions; ringtone work first
 * passes through write-settings and storage permission steps.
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

public class Radio112746 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and restored in onCreate, and the Stopped and now-playing handlers
	 * compare it with R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
	 * asynchronous, so every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with broadcastManager, which is between onStart and
	 * onStop; the null checks in both methods keep it from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Filled when cacheConnection connects. While it is null, the cache actions in
	 * onContextItemSelected fall back to intents that start AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheConnected;
	/**
	 * Cancelled and cleared in onStop so a pass over the cache does not outlive the started
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistLoader playlistNotification;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share actions
	 * pass it to StationNames.getName for fallback text.
	 */
	int accentColor = -1;

	/**
	 * Pending ringtone request, 1 for ringtone, 2 for notification sound and 3 for alarm, kept
	 * across the permission dialogs, the settings-screen round trip and
	 * onRequestPermissionsResult. -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index paired with permissionRequestCode; each path that finishes or abandons the
	 * request resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * autoPlayOnStart is true only for a fresh launch that did not come from a notification, and
	 * it is cleared after the first autoplay attempt. retainingInstance is set when the instance
	 * is retained for a configuration change and cleared in onPause.
	 */
	private boolean autoPlayOnStart, retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh action. It is non-null only after onCreateOptionsMenu ran with
	 * refreshNeeded set.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending; // start refresh when possible?
	/**
	 * Decides whether the options menu keeps the refresh item. It is true for expandable playlists
	 * and survives recreation through "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	/**
	 * The list shown by the adapter. It may be swapped for the service's own instance when both
	 * describe the same playlist, or for the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

	private Toast toast = null;

	/**
	 * Text tint for the controls until applyThemeColors replaces it with a theme or toolbar color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private int toolbarColor;

	private boolean serviceBound = false, serviceBindRequested = false;

	private boolean playlistExpandable; // is playlist currently expandable?

	/**
	 * These flags gate both the context-menu entries and their handling. Nothing in this class
	 * changes them, so only share and track-info entries are offered here.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
			shareAllowed = true, shareVisible = true;

    private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so its posts run there. The
	 * track-info callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

    private int displayRotation = -1;

	/**
	 * True while dialog 2 is open. It is saved and restored so the dialog content can be refilled
	 * after recreation, and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. A restored non-null value makes onCreate
	 * request a playlist load with maximum age 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose stats came back null or empty. It lets a repeat request skip the
	 * network, and it is volatile because task callbacks write it.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh create. -1 means none, and
	 * it is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	// toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				// Shows the view when the flag says visible and then flips the flag, so successive
				// ticks alternate VISIBLE and INVISIBLE while the timer runs.
				if(blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


    /**
     * Writes the mode to up to three places: the local playlist, the service's playlist (which may
     * be a different object) and the "PLAYLIST_MODE" preference, which getShuffleMode reads first.
     * A null or empty desc shows no toast; the menu items pass null and the shuffle indicator
     * passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String desc)
    {
        if(playlist != null) playlist.shuffleMode = playlistMode; // save to instance var in case service isn't bound right now.
        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // The enum name is stored because getShuffleMode reads it back with valueOf, so
                // the stored text must match a ShuffleMode constant.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if(desc != null && desc.length() > 0) showToast(desc);
    }

	/**
	 * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode.
	 * "REPEAT_MODE" is read back when a loaded or expanded playlist arrives, with OFF when it is
	 * absent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc)
	{
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode; // save to instance var, in case service isn't bound.

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(desc != null && desc.length() > 0) showToast(desc);
	}


	/**
	 * Stops the blink timer and forces the time visible. It is called for the Stopped, Playing and
	 * Preparing states, so the time never stays hidden after a tick.
	 */
	private void resumeBlinking()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink timer. It is called when playback of this playlist is Paused, including
	 * after a rebind or reload finds the service paused.
	 */
	private void pauseBlinking()
	{
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * True only when the service is bound and its playlist isSamePlaylist as ours. Most UI updates
	 * and every service broadcast handled here are gated by it, so another screen's playback
	 * leaves this one alone.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Takes a RingtoneManager type constant (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4),
	 * not the 1 to 3 request codes used elsewhere; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResID;

		switch(type)
		{
			case 1:
				nameResID = R.string.ringtone;
				break;
			case 2:
				nameResID = R.string.notification_sound;
				break;
			case 4:
				nameResID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResID);
	}

	/**
	 * Lower-cases a fixed literal, so the result is always "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. A missing title falls back to the uri. Otherwise available fields are
	 * appended, for example "Song (Album, Band)" or "Song (Band)". A shareable uri is added after
	 * a space. With no text left, such as for a null item, "" is returned.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if(item != null)
		{
			String itemTitle = item.title;

			if(itemTitle == null || itemTitle.length() <= 0)
			{
				String path = item.uri;
				if(path != null && path.length() > 0) nowPlaying = item.uri;
			} else
			{
				String res = itemTitle;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// With an album A, no artist and a year Y, res becomes "Song (A, Y)"; with only a
				// year it is "Song (Y)".
				if(haveAlbum || haveArtist || haveYear)
				{
					res = itemTitle + " (";

					// title (album, artist, year)
					if(haveAlbum)
					{
						res += album;
						if(haveArtist) res += (", " + artist);
						if(haveYear)
						{
							res += (", " + year);
						}
					}
					// title (artist, year)
					else if(haveArtist)
					{
						res += artist;
						if(haveYear)
						{
							res += (", " + year);
						}
					}
					// title (year)
					else if(haveYear)
					{
						res += year;
					}
					res = res + ")";
				}

				// res always starts with the non-empty title here, so a remote item always gets a
				// space before its uri, for example "Song (Band) u".
				nowPlaying = (item.isRemote()) ? ((res.length() > 0 ? res + " " : "") + item.uri) : res;
			}
		}

		// An empty result stays empty instead of being wrapped in R.string.listening_to, so
		// callers can test for length 0 and fall back to the station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private void resetProgressDisplay()
	{
		// seekBar is dropped in onStop, so it is looked up again when needed.
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Acts only when the service is playing this playlist. A position of -1 shows "0:00". When
	 * playback is running, one timeUpdater run is scheduled after 1000 ms, and that run keeps
	 * rescheduling itself.
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				// A null trackTitleView means the title has not been written since onStop or
				// playTrack dropped the view. setTrackTitle looks the view up again, so the title
				// is refreshed once per reset.
				if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int bufferedPos = audioService.getPosition();
				setTimeText((bufferedPos != -1) ? TimeFormatter.format(bufferedPos) : "0:00");
				if(audioService.isPlaying())
				{
					if(currentTimeView != null) currentTimeView.postDelayed(timeUpdater, 1000);
				}
			} else setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Maps the path through the cache service's getCachePath and checks that the file exists. It
	 * returns false without a cache service or for a null or empty path.
	 */
	private boolean isCachedFile(String path)
	{
		boolean ret = false;
		if(audioCacheService != null && path != null && path.length() > 0)
		{
			File f = new File(audioCacheService.getCachePath(path));
			ret = f.exists();
		}
		return ret;
	}

	/**
	 * True for a non-null value different from lastBadHtml. onPrepareDialog passes an item uri to
	 * decide whether to fetch stream stats again.
	 */
	private boolean isDifferentHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}


	/**
	 * Bound in onStart, and by playTrack when not yet bound. The connect callback reconciles
	 * playlists and performs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, and get() may yield null, which the
			// checks below handle.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) (binder.serviceRef.get());
			serviceBound = true;

			updateNowPlaying();

            if(audioService != null) {
                if(isPlayingThisPlaylist()) {
					// Broadcasts sent while the screen was stopped were missed because the
					// receiver was unregistered, so a paused state is re-read here to restart
					// blinking.
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) pauseBlinking();
				}
            }

			// the playlist we pass to the service might not be the same as the one currently loaded in it.
			// Or the service could have no playlist.

			Playlist servicePlaylist = null;
			if(playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that isSamePlaylist as ours, this
				// screen adopts the service's instance, so current index and state are shared and
				// the adapter is pointed at it. A different list is left playing untouched.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					// The service had no playlist or an empty one, so it is given this screen's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// && binds tighter than ||, so autoplay is allowed when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this playlist
				// keeps its position.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit track index wins over autoPlayOnStart, and both flags are cleared
				// after one attempt so a later rebind does not restart playback.
				if(autoPlayTrack >= 0)
				{
					if(canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if(autoPlayOnStart)
				{
					if(canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared. serviceBindRequested stays set, so onStart will not bind
			// again until onStop has reset both flags.
			serviceBound = false;
		}
	};

    /**
     * Connected service calls switchToFile with "audio_cache.dat" before mergeAndDelete with this
     * screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheConnected = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112746_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheConnected = false;
			playlistNotification = null;
		}
	};

    /**
     * Below API 23 (M) write-settings access is granted at install, so the check passes; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||  android.provider.Settings.System.canWrite(this));
    }


    /**
     * Remembers the request, then asks the user. OK opens the system write-settings screen for
     * this app with request code 50, which onActivityResult handles. Cancel or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * type is a request code: 1 ringtone, 2 notification, 3 alarm. Without storage permission, the
     * request goes out with that code, directly or after a rationale dialog, and
     * onRequestPermissionsResult maps the same codes. With permission, the code is mapped to a
     * RingtoneManager type here.
     */
    private void startSetRingtoneWithPermission(int type, int trackIndex)
	{
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio112746.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface d)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else
		{
			switch(type)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            // A direct call leaves nothing pending, so the stored request is cleared at once.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}
    /**
     * type is a RingtoneManager constant. The steps run in order: external storage must be
     * mounted, a playlist and a valid item must exist, live streams are refused, and ringtones are
     * refused when isPhoneTypeUnset is false. Only then does SetRingtoneService start with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
				if(item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if(!isPhoneTypeUnset() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else
				{
					Intent intent = new Intent(Radio112746.this,
							SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
		} else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or when the phone type is anything other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean isPhoneTypeUnset()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reuses a single Toast, so a rapid series of messages replaces the text instead of stacking
	 * toasts. Null or empty text is ignored.
	 */
	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Each run reads the service position and reposts itself after 1000 ms only while the service
	 * reports playing, so the chain ends on pause or stop. When seekBar is missing, only the time
	 * text is updated. A position of -1 shows "0:00".
	 */
	private final Runnable timeUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int timePos = audioService.getPosition();
					if(timePos != -1)
					{
						seekBar.setProgress(timePos);
						setTimeText(TimeFormatter.format(timePos));
					} else
					{
						seekBar.setProgress(timePos);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) seekBar.postDelayed(timeUpdater, 1000);
				} else
				{
					int timePos = audioService.getPosition();
					if(timePos != -1)
					{
						setTimeText(TimeFormatter.format(timePos));
					} else setTimeText("0:00");
					if(audioService.isPlaying()) currentTimeView.postDelayed(timeUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio112746_activity_title);
	}


	/**
	 * Builds a PlaylistExpander with the playlist path, AUTOMATIC source, the saved shuffle mode,
	 * repeat OFF and this class name. It then starts the manager's EXPAND action with the resource
	 * array ids and the save file name. The outcome returns as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, both of which stop the animation.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio112746_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio112746/radio_playlist_485542_504518_112746";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The playlist goes through the manager's static slot rather than the intent;
		// PlaylistManagerReceiver later reads the result back with getCurrentPlaylist.
		Radio112746_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112746_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112746_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio112746_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112746_track_types);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112746_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Expands the refresh action view if the menu exists. Otherwise it records refreshPending so
	 * onCreateOptionsMenu can start the animation once the item is available.
	 */
	private void startRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else refreshPending = true;
	}

	/**
	 * Clears refreshPending even when there is no menu yet, so a later menu creation does not
	 * start a stale animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into contentAdLayout after the base class handles the delayed ad load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the code used when opening the write-settings screen. If access is now granted,
		// the stored request resumes with its storage-permission step; otherwise it is dropped.
		if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both values must still be set; -1 means the request was already abandoned.
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                    startSetRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Play hands this playlist to the service before sending the play intent with the current
	 * index, or 0 without a playlist. Prev and next go to the service only when it plays this
	 * playlist; otherwise they just move the local index and repaint the list without playing. The
	 * shuffle indicator toggles between SEQUENTIAL and SHUFFLE from the saved mode, and the repeat
	 * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view)
	{
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat)
            {
                // Without a playlist the default OFF is the starting point, so the first tap
                // selects ONE_TRACK.
                switch(playlist != null ? playlist.repeatMode : getRepeatModeDefault())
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
                }
            }
        }
	}

    /**
     * Menu items carry the track index as their item id, as added in onCreateItemContextMenu, and
     * the group id picks the action. Item id -1 and unknown groups go to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = true;

		int index = item.getItemId();
		if(index == -1) ret = super.onContextItemSelected(item);
		else
		{
			switch(item.getGroupId())
			{
				default:
					ret = super.onContextItemSelected(item);
					break;
				// Each ringtone-type entry first makes sure write-settings access exists, possibly
				// by detouring through the settings screen, and then goes through the
				// storage-permission step.
				case 1:
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
                            startSetRingtoneWithPermission(1, index);
                        else requestWriteSettingsPermission(1, index);
					}
					break;
				case 2:
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                            startSetRingtoneWithPermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                    }
					break;
				case 3:
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                            startSetRingtoneWithPermission(3, index);
                        else requestWriteSettingsPermission(3, index);
                    }
					break;
				case 4: // send info from selected item
				{
					if(shareAllowed)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem == null) Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							else
							{
								String nowPlaying = getNowPlayingText(audioItem);
								// An item with no title or uri gives empty text, so the share
								// falls back to "listening to" plus the station name.
								if(nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											StationNames.getName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
						} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				// Stores the item and shows progress dialog 3; its onPrepareDialog starts the
				// actual lookup.
				case 6: // show track details
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Builds a PLAY intent for AudioService carrying the index, playlist id, manager
				// preference prefix, title and a PendingIntent that reloads the playlist file.
				// This is wrapped as a PendingIntent and given with the download request, either
				// to the bound cache service or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
				case 11: // stream locally
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
						    // PendingIntents that differ only in extras count as equal and, with
						    // flags 0, the existing one is reused. A fresh request code from
						    // RequestCodes.next() keeps each one distinct.
						    int requestCode = RequestCodes.next();
						    Playlist currentPlaylist = playlist;
						    String title = audioItem.title;
						    Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
						        null, this, AudioService.class);
						    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
						    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
						    if(currentPlaylist != null)
						        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
						    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
						        Radio112746_PlaylistManager.getPreferencePrefix());
						    if(title != null && !title.isEmpty())
						        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
						    Intent loadIntent = Radio112746_PlaylistManager.createLoadIntent(this,
						        "Radio112746_playlist.json");
						    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
						        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent localIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(localIntent != null)
                            {
                                if(audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, localIntent);
                                else
                                {
                                    Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", localIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
					}
					break;
				}
				// Uses the same downloadable, non-live guard; through the intent route AUTOPLAY is
				// false, so the file is only queued.
				case 12: // queue for download
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService != null) audioCacheService.downloadFile(audioItem.uri);
							else
							{
								Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; there is no intent route here.
				case 13: // cancel downloading
				{
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case 14: // play remote
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:  // start playing remote
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop apply only when the long-pressed row is the current track of the
				// playlist the service is playing.
				case 16: // pause remote
				{
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: // stop remote
				{
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets the item's stored progress to 0. If that item is the service's current
				// track on this playlist, playback is stopped first. The list is repainted when
				// something changed; the inner break leaves the switch just like the outer one.
				case 18: // delete local file
				{
					if(audioService != null && playlist != null)
					{
						boolean needSync = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if(audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							needSync = true;

						} else if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							needSync = true;
						}
						if(needSync)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				}
				// Removes the item from the cache, through the bound service or through a DELETE
				// intent.
				case 19: // un-cache
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null) audioCacheService.deleteFromCache(audioItem.uri);
							else
							{
								Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
			}
		}
		return ret;
	}

    /**
     * Inflates the controls, wires the buttons and the list, restores track-info and refresh
     * state, and decides on autoplay. It then either asks the manager for the expandable playlist
     * or builds a fixed playlist from resource arrays straight away.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112746_activity_title);

		// The stub is replaced by radio_controls, and View.NO_ID lets the inflated root keep the
		// id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor starts at -1, so this runs on every fresh instance.
		if(accentColor == -1) accentColor = StationNames.getDefaultId(this);

		boolean needInfo = false;
		if(state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			// Key spellings must match those written in onSaveInstanceState.
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = state.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the state was saved forces maxAge 0 below.
			if(pendingItem != null) needInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			refreshPending = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null)
		{
            // Read only on a fresh create, so a rotation does not replay the autoplay request.
            if(state == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification gives false, and so does any recreation with saved state;
		// only a plain fresh launch autoplays.
		autoPlayOnStart = (state == null && !fromNotification);

		// While the manager is already expanding, no load is started here; the PLAYLIST_EXPANDED
		// broadcast delivers the list.
		if(!Radio112746_PlaylistManager.isExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112746_track_types,
					R.array.Radio112746_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 86400000L; // a day in ms
				// A maximum age of 0 asks for a load regardless of the saved file's age.
				if(showingTrackInfo || needInfo) maxAge = 0;

				loadPlaylistIfStale(maxAge);

			} else
			{
				// A fixed playlist is built synchronously from the resource arrays and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio112746/radio_playlist_485542_504518_112746";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio112746_track_files,
						R.array.Radio112746_track_titles, R.array.Radio112746_track_descriptions,
						R.array.Radio112746_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatModeDefault();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else // EXPANDING
		{
			if(state == null)
			{
				// Only on a fresh create; otherwise the values restored from state stand.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112746_track_types,
						R.array.Radio112746_track_files);
			}
			if(Radio112746_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color; otherwise the controls layout takes it as background. The
		// text color is applied either way.
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * With -1, primaryColor comes from the toolbar theme's text color, when such a theme exists;
	 * any other value is used as given. secondaryColor falls back to primary and is derived from
	 * the theme when present. Play, pause and stop are tinted with SRC_IN, and the title and time
	 * texts use primaryColor.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1)
		{
			int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(tid != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tid));
			}
		} else primaryColor = color;
		secondaryColor = primaryColor; // if no toolbar theme

		int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(tid != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tid), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tview = (TextView) findViewById(R.id.track_title);
		if(tview != null) tview.setTextColor(primaryColor);
		tview = (TextView) findViewById(R.id.time_current);
		if(tview != null) tview.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) imageView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info lookup so its callback does not post dialog work after
		// destruction.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if(blinkTimer != null) blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running lookup and
	 * discards the dialog. Dialog 2 inflates trackInfoView and is filled in onPrepareDialog; OK or
	 * cancel clears showingTrackInfo so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 3: // track info progress
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			default:
				return;
			case 3: // track info progress
				// Captured as a final local so the callbacks keep this item even after pendingItem
				// changes.
				final AudioItem item = pendingItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// A live stream gets listener stats from ListenerStatsTask, unless its uri
						// is the last one that failed; in that case the item is shown without
						// stats.
						if(isDifferentHtml(item.uri))
						{
							pendingItem = item;
							ListenerStatsTask task = new ListenerStatsTask(
									new ListenerStatsTask.LoadCallback()
									{
										@Override
										public final void onLoaded(ListenerStats stats)
										{
											// A null result or the empty() value, compared by
											// reference, records this uri, so the next request
											// skips the network.
											if(stats == null || stats == ListenerStats.empty()) lastBadHtml = item.uri;
											showTrackInfo(item, stats);
										}
									});
							trackInfoTask = task;
							task.execute(item.uri);
						} else showTrackInfo(item, ListenerStats.empty()); // we've already tried
					} else
					{
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo(TrackInfo info)
							{
								AudioItem result = null;
								showTrackInfo(result != null ? result : item, ListenerStats.empty());
							}
						};

						// Assets are read from an AssetFileDescriptor by AssetInfoTask; any other
						// item is passed by uri to StreamInfoTask. Both report to the same
						// listener, which shows the item itself with empty stats.
						if(item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							String path = null;

							try
							{
								String itemPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "music" and uri "a.mp3" give "music/a.mp3";
								// a null or empty folder uses the uri unchanged.
								if(folder == null || "".equals(folder)) path = itemPath;
								else path = folder + "/" + itemPath;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e)
							{
								// If openFd fails, the lookup is dropped and the plain item
								// details are shown instead, posted to run after the current
								// dialog preparation returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if(handler != null) handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, ListenerStats.empty());
									}
								});
							}
						} else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else
				{
					// With no pending item, for example after it was cleared, the progress dialog
					// is removed and an error toast shown, posted to run after preparation
					// finishes.
					if(handler != null) handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}
					});
				}
				break;
			case 2: // track info
				// Fills dialog 2 from the trackInfo fields. Each optional section, with its
				// heading, divider and text, is hidden with GONE when its field is null or empty.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						String title = trackInfoTitle;
						if(title == null || title.length() <= 0)
							title = getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so it applies after layout, when the
								// description height is known and scrollTo can reach the saved
								// offset.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String request, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(this)
		  .setMessage(request)
		  .setPositiveButton(android.R.string.ok,clickListener)
		  .setNegativeButton(android.R.string.cancel,clickListener)
		  .setOnCancelListener(cancelListener).create()
		  .show();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
          case 1:
          {
              // Results for the 1 to 3 codes set by startSetRingtoneWithPermission. An empty
              // result array, as for an interrupted request, counts as denied.
              if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
          }
          case 2:
          {
              if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
          }
          case 3:
          {
              if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              break;
          }
          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after every branch, including the default one, so a pending ringtone request never
        // outlives a permissions result.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Share is shown as a toolbar action when visible and removed otherwise. The refresh item is
	 * kept only when refreshNeeded, and an animation requested before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if(shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending) startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

    /**
     * Shuffle entries leave handled false, so the base class also receives them. Repeat entries
     * count as handled only with a playlist.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch(id)
		{
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// Text comes from the service when it has a track. The no_track placeholder is
				// skipped, and the uri is appended for remote items. Otherwise the playlist's
				// current item is used.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem item_audio = audioService.getCurrentItem();
					if(item_audio != null && item_audio.isRemote())
					{
						if(nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
						nowPlaying = nowPlaying + item_audio.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistAdapter can
				// return to it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The preference wins, then the playlist, then the service, then SEQUENTIAL. valueOf throws
	 * IllegalArgumentException if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(result == null)
		{
			if(playlist != null) result = playlist.shuffleMode;
			else if(audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playlist state on every pause, so it is current whenever
		// the screen is left.
		savePlaylistPosition();
		retainingInstance = false;
	}

	private SharedPreferences getPrefs()
	{
		// A named preference file, not tied to this class, holds the shuffle and repeat modes. The
		// scroll and track position go to the activity's own getPreferences file instead.
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0, the top of the list.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    editor.commit();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.LOAD", null,
			this, Radio112746_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112746_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

    @Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are rechecked. EXPANDED status expands again, SAVED status
		// reloads if older than a day, and any other status means work is in progress and its
		// broadcast is awaited.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio112746_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if(status == PlaylistStatus.SAVED) loadPlaylistIfStale(86400000L);
			// otherwise the load is in progress, wait for it.
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored even when the view is missing so it survives into saved state.
		statusText = text;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(text);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Sets the playlist's current index first so the list highlights the row. The item comes from
	 * the adapter, and nothing is sent without an item and a service. trackTitleView is dropped so
	 * updateNowPlaying rewrites the title. An unbound screen binds with the play intent, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index)
	{
		if(playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else updateNowPlaying();
		}
	}

    @Override
	protected void onResume()
	{
		super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks retention for a configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// pendingItem is saved only while a lookup runs, and onCreate uses its presence to request
		// a fresh playlist load.
		if(pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is captured only while the info dialog is showing.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Clears the lookup state at once so a save before the posted run does not persist a
		// finished fetch. The posted run replaces progress dialog 3 with info dialog 2, scrolled
		// to the top.
		trackInfoTask = null;
		pendingItem = null;
		if(handler != null) handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				fillTrackInfo(item, stats);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isDifferentHtml(item.uri);
			}
		});
	}

	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		// Stats other than the empty() value add the song title after two line breaks, for example
		// "Station", a blank line, then "Tune". They also produce status, current and unique
		// listeners, peak, maximum and bitrate lines. Artist, album and year are always cleared,
		// so dialog 2 hides those sections.
		if(stats != null && stats != ListenerStats.empty())
		{
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = (stats.getSongTitle().length() > 0) ? (item.title + newLine + newLine + stats.getSongTitle()) : item.title;
			trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		} else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Hands newPlaylist to the service while keeping its place. When the service holds a different
	 * object that describes the same list, the current index is carried over. If the service plays
	 * an unrelated list, it returns without changing anything. A service with no playlist simply
	 * receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if(audioService != null)
		{
            if(newPlaylist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null)
                {
                    Playlist.prepare();
                    // Compared against the playlist field, which both receivers set to newPlaylist
                    // before calling.
                    if(!servicePlaylist.equals(playlist))
                    {
                        if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                        int newIndex = servicePlaylist.getCurrentIndex();
                        // The service list's index is trusted only while it still points at the
                        // item being played. Otherwise the item is located in the new list by
                        // identity, then by uri, and an index that is not found leaves the current
                        // index unchanged.
                        if(newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                        {
                            // guess the new index from the item the service is playing
                            AudioItem audioItem = audioService.getCurrentItem();
                            if(audioItem != null)
                            {
                                newIndex = newPlaylist.indexOf(audioItem);
                                if(newIndex == -1) newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            } else newIndex = -1;
                        }
                        if(newPlaylist.isValidIndex(newIndex))
                        {
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    newPlaylist.playerState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved listIndex. Pending autoplay is also handled here, because the playlist and the service
	 * can arrive in either order; whichever of this method and onServiceConnected runs with both
	 * present performs the attempt.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null) return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null)
		{
			int itemLayout = R.layout.audio_list_row_radio112746;
		    adapter = new AudioListAdapter(this, this, this, playlist, itemLayout);
			recyclerView.setAdapter(adapter);
		} else
		{
			adapter = recyclerView.getAdapter();
			if(adapter != null) ((AudioListAdapter) adapter).setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(index);
        }

		if(playlist == null || audioService == null) return;

		if(autoPlayTrack >= 0)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
			if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else
		{
			// autoPlayOnStart is already false on this path, so returning without clearing it
			// changes nothing.
			if(!autoPlayOnStart) return;

			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameList = playlist.isSamePlaylist(servicePlaylist);

			if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
			{
				playTrack(0);
			}
		}
		autoPlayOnStart = false;
	}

	private void updatePlayPauseButtons(boolean playing)
    {
		// Playing counts only for this playlist, so another screen's playback shows the play
		// button here. Exactly one of play and pause is visible.
		playing = (playing && isPlayingThisPlaylist());
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
        {
            if(playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
        {
            if(playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
		}
    }


    @Override
    protected void onStart()
	{
		super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while a connection is still pending or after an
		// unexpected disconnect.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// With a service reference kept from earlier, the controls reflect its state before any
		// new broadcast arrives.
		updateNowPlaying(); // only update ui
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved when the screen stops, unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Radio112746_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested but not yet connected is also unbound, and both flags reset so
		// the next onStart binds again.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.action.SAVE", null,
				this, Radio112746_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112746_playlist.json");
		// The playlist goes through the manager's static slot, which the SAVE action reads.
		Radio112746_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected void setContentView()
    {
	    // Uses audio_main as the screen layout; onCreate then inflates the radio controls into its
	    // stub.
	    setContentView(R.layout.audio_main);
    }

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED install the incoming playlist with the
	 * saved repeat and shuffle modes, resync the service and refresh the list. LOADED also saves
	 * the list back and refreshes the controls. NOT_LOADED starts an expansion, and ERROR stops
	 * the animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so this checks the service against the
				// previous list; a service with no playlist also counts as matching.
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				String repeatName = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : getRepeatModeDefault();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist incoming = Radio112746_PlaylistManager.getCurrentPlaylist();
				if(incoming != null)
				{
					playlist = incoming;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();

					savePlaylist();
					if(playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

                    updateNowPlaying();
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) pauseBlinking();
					}
				}
			} else if("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist(); // looks like we need to expand the playlist.
			} else if("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				String repeatName = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : getRepeatModeDefault();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist incoming = Radio112746_PlaylistManager.getCurrentPlaylist();
				if(incoming != null)
				{
					playlist = incoming;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();

					if(playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				stopRefreshAnimation();
			} else if("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if("com.ixlevan.usaeasylistening.Radio112746.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws IllegalArgumentException if the STATUS extra names no
					// PlaylistStatus constant.
					PlaylistStatus plstatus = PlaylistStatus.valueOf(status);
					if(plstatus == PlaylistStatus.ERROR_EXPANDING) stopRefreshAnimation();
				}
			}

		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this playlist. State changes update
	 * the buttons, blinking and title, and then repaint the list so row indicators follow the
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingThisPlaylist()) return; // not affecting this screen

			if("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch(playerState)
				{
					default:
						break;
					case Stopped:
						resetProgressDisplay();
                        updatePlayPauseButtons(false);
						resumeBlinking();
						// The title is blanked unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
                        updatePlayPauseButtons(false);
						pauseBlinking();
						break;
					case Playing:
						updateNowPlaying();
                        updatePlayPauseButtons(true);
						resumeBlinking();
						break;
					case Preparing:
						// Preparing shows the pause button and a zeroed position before audio
						// starts.
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
						resumeBlinking();
						if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else if("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing extra reads as 0, so the display falls back to the start.
					int timePos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timePos);
					setTimeText(TimeFormatter.format(timePos));
				} else
				{
					int timePos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(timePos));
				}
			} else if("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped and the
				// title shows anything other than no_track, the new text is blanked instead.
				if(nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					(statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if(errMsg != null) setTrackTitle(errMsg);
			}


		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

    @Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id and a group id naming its action, which
		// onContextItemSelected switches on. Ringtone needs isPhoneTypeUnset as well as
		// ringtoneAllowed.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneAllowed && isPhoneTypeUnset())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback state, off the main
	 * thread, reading owner's fields directly; owner must be set before execute. It returns
	 * whether any entry changed, and onPostExecute repaints the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio112746 owner;

		@Override
		protected final Object doInBackground(Object no[])
		{
			boolean needRefresh = false;

			if(owner.playlist != null && owner.audioCacheService != null)
			{
				boolean keepAllCacheFiles = CacheSettings.isCacheEnabled();
				boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if(owner.audioService != null)
				{
					boolean isServiceList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// now-playing item.
					AudioItem nowPlaying = isServiceList ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = owner.playlist.size();
					for(int i = 0; i < itemCount; i++)
					{
						if(isCancelled()) break;

						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem == null) continue;

						String key = audioItem.uri;
						boolean isNowPlaying = audioItem.isSameAs(nowPlaying);

						if(owner.audioCacheService.hasEntry(key))
						{
							CacheItem item = owner.audioCacheService.getCacheItem(key);

							if(item.downloaded)
							{
								// With caching disabled hasCacheFile is always false, so every
								// downloaded flag is cleared.
								boolean hasCacheFile = (keepAllCacheFiles && owner.isCachedFile(item.fileName));
								if(!hasCacheFile)
								{
									owner.audioCacheService.setItemFlag(key, false);
									needRefresh = true;
								}
							} else if(item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasCacheFile = (keepAllCacheFiles && owner.isCachedFile(item.fileName));
								if(hasCacheFile) owner.audioCacheService.setItemFlag(key, true);
								else owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								needRefresh = true;
							}

							// item was fetched before the updates above, so this check uses the
							// state as it was at the start of the row.
							CacheItem.CacheState state = item.state;
							if(downloadQueuedFiles && state == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
                                    owner.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if(state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark is stopped unless this row is the
								// service's current track on this list.
								if(!isServiceList || !isNowPlaying)
								{
									owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
						}

						// The current track on the service's list is then marked STREAMING,
						// PLAYING or PAUSED from the service's live state.
						if(isServiceList)
						{
							if(isNowPlaying)
							{
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else
									{
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if(owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					} // for all playlist items
				} // if we have a service
				else for(int i = 0, itemCount = owner.playlist.size(); i < itemCount; i++)
					{
						if(isCancelled()) break;

						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem == null) continue;

						String key = audioItem.uri;

						if(owner.audioCacheService.hasEntry(key))
						{
							CacheItem item = owner.audioCacheService.getCacheItem(key);
							if(item.downloaded)
							{
								boolean hasCacheFile = (keepAllCacheFiles && owner.isCachedFile(item.fileName));
								if(!hasCacheFile)
								{
									owner.audioCacheService.setItemFlag(key, false);
								} else continue;
							} else if(item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasCacheFile = (keepAllCacheFiles && owner.isCachedFile(item.fileName));
								if(hasCacheFile) owner.audioCacheService.setItemFlag(key, true);
								else owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							} else continue;

							needRefresh = true;
						}
					}
			} else if(owner.playlist != null) // we have no cache service
			{
                AudioCacheService cacheService = owner.audioCacheService;
			}
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			// The list is repainted only for a finished, uncancelled pass that changed something.
			if(!isCancelled() && needRefresh && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Clears the lookup fields without cancelling the task.
	 */
	void resetTrackInfo()  { trackInfoTask = null; pendingItem = null; }
	/**
	 * Resets the info dialog scroll to the top.
	 */
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
