/*
 * Runs a radio station screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, previous and next intents while mirroring
 * the service's state in a control bar. Loading, expanding and saving go through
 * Radio112769_PlaylistManager, whose results come back as local broadcasts with the list handed
 * over in that manager's shared-playlist slot. The service binding and all three broadcast
 * receivers are set up in onStart and torn down in onStop. Context menu actions set sounds after
 * permission steps, share text, show a track info dialog and manage cached downloads, while
 * shuffle and repeat choices persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as the row click and row context menu
 * listener that AudioListAdapter calls back, so all user input funnels into the methods below.
 */
public class Radio112769 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * with this activity and a fixed style key.
     */
    private static AndromoActivity.ParentChecker helper;
    private static boolean defaultFlag;
    /**
     * True while the track info dialog (id 2) is open; saved across rotation so onPrepareDialog
     * refills it, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The background fetch behind the progress dialog (id 3); cancelled from that dialog's cancel
     * listener and from onDestroy, and reset to null by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose listener stats came back null or empty; isNewBadHtml
     * compares against it so the same stream is not queried again. Written from the task callback,
     * hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog is fetching; set before showDialog(3), read in
     * onPrepareDialog, saved as a Parcelable so a rotation mid-fetch restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * These trackInfo fields hold the text shown in the info dialog; showTrackInfo fills them,
     * onPrepareDialog copies them into views, and onSaveInstanceState keeps them across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view on save and posted
     * back after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate asks StationNames for a default id; the same id names the station in share
     * text when an item gives no description.
     */
    int defaultArtId;
    private View trackInfoView;
    /**
     * True when the playlist must be built by the playlist manager instead of directly from
     * resources; it gates the refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; the first place that can start
     * playback (updatePlaylistView or the service connection) plays track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onCreateOptionsMenu only when a refresh item is kept; null means any spinner request
     * must wait in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be running but the menu item did not yet exist;
     * onCreateOptionsMenu then expands it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean isRetaining;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen; it may be replaced by the service's own Playlist object when both
     * describe the same list, so changes made through either reference are shared.
     */
    private Playlist playlist;
    private int toolbarTextColor;
    private int toolbarTextColorAlt;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use is null-checked
     * because binding is asynchronous.
     */
    private AudioService audioService;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
     * onStop, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 when absent; consumed once by
     * updatePlaylistView or the service connection.
     */
    private int autoPlayTrack;
    /**
     * Toggled by the blink timer on each tick to alternate the time label between visible and
     * invisible while paused.
     */
    private boolean timeVisible;
    private int toolbarColor;
    private boolean ringtoneEnabled;
    private LocalBroadcastManager localBroadcastManager;
    private Radio112769.AudioServiceReceiver audioServiceReceiver;
    private Radio112769.SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistLoader pendingLoader;
    private Radio112769.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio112769.CacheSyncTask cacheSyncTask;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private int displayRotation;
    private final Handler handler;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the track title view; saved in the instance state and compared against the
     * no_track placeholder when deciding to blank the title.
     */
    String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    /**
     * permissionRequestCode and permissionTrackIndex carry a sound request (menu code 1, 2 or 3
     * and its track) across the permission dialogs and system screens; -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast so rapid toggles replace the text instead of queueing several
     * toasts.
     */
    private Toast toast;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". Title "Song" with only album "B" gives "Song (B)". With no title, the URL
     * is used alone. A null item or a blank title and URL give an empty string.
     */
    private String describeItem(AudioItem o) {
	String result = "";
	if(o != null) {
	    String title = o.title;
	    if(title == null || title.length() <= 0) {
		String url = o.uri;
		if (url != null && url.length() > 0) {
		    result = o.uri;
		}
	    } else {
		String artist = o.artist;
		String album = o.album;
		String year = o.year;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		if(hasArtist || hasAlbum || hasYear) {
		    result = title + " (";
		    if(hasArtist) {
			result += artist;
			if(hasAlbum) {
			    result += ", " + album;
			}
			if(hasYear) {
			    result += ", " + year;
			}
		    } else if(hasAlbum) {
			result += album;
			if(hasYear) {
			    result += ", " + year;
			}
		    } else if(hasYear) {
			result += year;
		    }

		    result += ")";
		} else {
		    result = title;
		}

		// Only the titled branch appends the uri for remote items; for example title "Song" with
		// artist "A" on a remote item gives "Song (A)" plus a space and the item's uri.
		if(o.isRemote()) {
		    if (result.length() > 0) {
			result += " ";
		    }

		    result += o.uri;
		}
	    }
	}

	// A non-empty result is wrapped in the listening_to string. An empty result is returned as is.
	return result.length() > 0 ? this.getString(R.string.listening_to, new Object[]{result}) : "";
    }

    /**
     * Second permission step for setting a sound: WRITE_EXTERNAL_STORAGE. If already granted it
     * calls setAsRingtone at once; otherwise it asks, showing a rationale dialog first when
     * Android says one is due, and the grant result returns in onRequestPermissionsResult under
     * the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
	this.permissionRequestCode = requestCode;
	this.permissionTrackIndex = trackIndex;
	// checkSelfPermission returns 0 (PERMISSION_GRANTED) when held, so any other value means the
	// permission must still be requested.
	if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
	    if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
		this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
			switch(which) {
			// -2 is the dialog's negative button and -1 its positive one; cancel or any other
			// answer drops the pending request by resetting both fields to -1.
			case -2: {
			    Radio112769.this.permissionRequestCode = -1;
			    Radio112769.this.permissionTrackIndex = -1;
			    break;
			} case -1: {
				// Uses the stored field, not the parameter, because the dialog answers after this
				// method has returned; the fields were set at its start.
				ActivityCompat.requestPermissions(Radio112769.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio112769.this.permissionRequestCode);
			    break;
			} default: {
			    Radio112769.this.permissionRequestCode = -1;
			    Radio112769.this.permissionTrackIndex = -1;
			}
			}

		    }
		}, new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialog) {
			Radio112769.this.permissionRequestCode = -1;
			Radio112769.this.permissionTrackIndex = -1;
		    }
		});
	    } else {
		ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
	    }
	} else {
	    // Menu codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
	    // (alarm), matching getRingtoneTypeName. Other codes set nothing.
	    switch(requestCode) {
	    case 1:
		this.setAsRingtone(trackIndex, 1);
		break;
	    case 2:
		this.setAsRingtone(trackIndex, 2);
		break;
	    case 3:
		this.setAsRingtone(trackIndex, 4);
	    }

	    // The request finished synchronously, so the pending state is cleared here; the asking
	    // branches leave it set for the callbacks.
	    this.permissionRequestCode = -1;
	    this.permissionTrackIndex = -1;
	}

    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; the result returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, the
     * latter triggering expandPlaylist. maxAgeMillis is passed through as an extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
	Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.action.LOAD", null, this, Radio112769_PlaylistManager.class);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112769_playlist.json");
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	this.startService(serviceIntent);
    }

    /**
     * Writes the shuffle mode in three places: the on-screen playlist, the service's playlist (a
     * separate object when the lists differ) and the preferences, so getPlaylistMode returns it
     * after a restart. The toast is skipped for a null or empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
	if(this.playlist != null) {
	    this.playlist.shuffleMode = shuffleMode;
	}

	Playlist servicePlaylist;
	if(this.audioService != null) {
	    servicePlaylist = this.audioService.getPlaylist();
	} else {
	    servicePlaylist = null;
	}

	if(servicePlaylist != null) {
	    servicePlaylist.shuffleMode = shuffleMode;
	}

	SharedPreferences prefs = this.getPrefs();
	if(prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if(editor != null) {
		// Stored as the enum constant's name; getPlaylistMode turns it back with
		// ShuffleMode.valueOf.
		editor.putString("PLAYLIST_MODE", shuffleMode.name());
		editor.commit();
	    }
	}

	if(message != null && message.length() > 0) {
	    this.showToast(message);
	}
    }

    /**
     * Same three-way update as setPlaylistMode, but the service is told through its setRepeatMode
     * method; PlaylistManagerReceiver reads "REPEAT_MODE" back with OFF as the default.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	if(this.audioService != null) {
	    this.audioService.setRepeatMode(repeatMode);
	}

	if(this.playlist != null) {
	    this.playlist.repeatMode = repeatMode;
	}

	SharedPreferences prefs = this.getPrefs();
	if(prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if(editor != null) {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	    }
	}

	if(message != null && message.length() > 0) {
	    this.showToast(message);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// 50 is the request code promptWriteSettings gives the system write-settings screen; the
	// permission is re-read with canWriteSettings instead of trusting resultCode.
	if(requestCode == 50) {
	    if(this.canWriteSettings()) {
		// On success the flow continues to the storage permission step with the request stored
		// before leaving; a refusal drops the pending request.
		if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
		    this.setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
		}
	    } else {
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	    }
	}

	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
	if(view != null) {
	    if(view.getId() == R.id.play) {
		if(this.audioService != null) {
		    // The service is given this screen's list before the play intent so it plays from it;
		    // with no playlist the index sent is 0.
		    this.audioService.setPlaylist(this.playlist);
		    this.audioService.playerType = 3;
		    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
		    this.startService(intent);
		    this.getAnalyticsEventName();
		    this.getActivityTitleForAnalytics();
		}
	    } else if(view.getId() == R.id.pause) {
		if(this.audioService != null) {
		    Intent action = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		    this.startService(action);
		}
	    } else if(view.getId() == R.id.stop) {
		if(this.audioService != null) {
		    Intent action = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    this.startService(action);
		}
	    } else if(view.getId() == R.id.prev) {
		// When the service is on this list, previous and next are forwarded to it; otherwise only
		// the local selection moves and the rows are redrawn, and with no playlist an error toast
		// is shown.
		if(this.isPlayingThisPlaylist()) {
		    Intent action = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
		    this.startService(action);
		} else if(this.playlist != null) {
		    this.playlist.previous();
		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		    if(adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    } else if(view.getId() == R.id.next) {
		if(this.isPlayingThisPlaylist()) {
		    Intent action = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		    this.startService(action);
		} else if(this.playlist != null) {
		    this.playlist.next(Playlist.AdvanceReason.MANUAL);
		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    } else {
		String message;
		// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
		// toasting the new state.
		if(view.getId() == R.id.indicator_shuffle) {
		    if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			message = this.getString(R.string.audio_shuffle_is_on);
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
		    } else {
			message = this.getString(R.string.audio_shuffle_is_off);
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
		    }
		} else if(view.getId() == R.id.indicator_repeat) {
		    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or no mode
		    // it starts from OFF, so the first tap turns on single-track repeat.
		    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
		    switch(repeatMode) {
		    case OFF: {
			message = this.getString(R.string.repeating_current_song);
			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
			break;
		    }
		    case ONE_TRACK: {
			message = this.getString(R.string.repeating_all_songs);
			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
			break;
		    }
		    case ALL_TRACKS: {
			message = this.getString(R.string.repeat_is_off);
			this.setRepeatMode(Playlist.RepeatMode.OFF, message);
		    }
		    }
		}
	    }
	}

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	int trackIndex = item.getItemId();
	// -1 means the entry is not tied to a track, so the base class handles it.
	if(trackIndex == -1) {
	    return super.onContextItemSelected(item);
	}

	Intent intent;
	AudioItem songItem;
	switch(item.getGroupId()) {
	// Groups 1 to 3 set ringtone, notification or alarm sound: with write-settings access the
	// request moves on to the storage permission step, otherwise the user is first sent to the
	// system settings screen. Nothing happens when the feature flag is off.
	case 1: {
	    if(this.ringtoneEnabled) {
		if(this.canWriteSettings()) {
		    this.setSoundWithPermission(1, trackIndex);
		} else {
		    this.promptWriteSettings(1, trackIndex);
		}
	    }
	    break;
	}
	case 2: {
	    if(this.notificationSoundEnabled) {
		if(this.canWriteSettings()) {
		    this.setSoundWithPermission(2, trackIndex);
		} else {
		    this.promptWriteSettings(2, trackIndex);
		}
	    }
	    break;
	}
	case 3: {
	    if(this.alarmSoundEnabled) {
		if(this.canWriteSettings()) {
		    this.setSoundWithPermission(3, trackIndex);
		} else {
		    this.promptWriteSettings(3, trackIndex);
		}
	    }
	    break;
	}
	case 4: {
	    if(this.shareEnabled) {
		intent = null;
		String message;
		// Share text comes from describeItem, falling back to the station name; a missing playlist
		// or item only shows an error toast and no share sheet.
		if(this.playlist != null) {
		    songItem = this.playlist.getItem(trackIndex);
		    if(songItem != null) {
			message = this.describeItem(songItem);
			if(message.length() == 0) {
			    message = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultArtId)});
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
		    } else {
			message = this.getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		    }
		} else {
		    message = this.getString(R.string.error_no_playlist);
		    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		if(intent != null) {
		    this.startActivity(intent);
		}
	    }
	    break;
	}
	case 6: {
	    // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
	    // matching fetch task for it.
	    if(this.playlist != null) {
		songItem = this.playlist.getItem(trackIndex);
		if(songItem != null) {
		    songItem.type.isLiveStream();
		    this.pendingTrackInfoItem = songItem;
		    this.showDialog(3);
		}
	    }
	    break;
	}
	case 11: {
	    if(this.playlist != null) {
		songItem = this.playlist.getItem(trackIndex);
		// Download-then-play for non-live downloadable items: the cache service is given a
		// PendingIntent that later starts AudioService playing this track, carrying the playlist
		// id, manager prefix, title, and a nested PendingIntent that reloads the saved playlist.
		if(songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
		    int requestCode = RequestCodes.next();
		    Playlist parentPlaylist = this.playlist;
		    String newTitle = songItem.title;
		    Intent afterPlay = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
		    afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
		    afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
		    if(parentPlaylist != null) {
			afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", parentPlaylist.id);
		    }

		    afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112769_PlaylistManager.getActionPrefix());
		    if(newTitle != null && !newTitle.isEmpty()) {
			afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", newTitle);
		    }

		    Intent loadIntent = Radio112769_PlaylistManager.createLoadIntent(this, "Radio112769_playlist.json");
		    // The reload intent gets its own fresh request code from RequestCodes so it does not
		    // share a PendingIntent with the play action.
		    afterPlay.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		    PendingIntent pendingAction = PendingIntent.getService(this, requestCode, afterPlay, 0);
		    if(pendingAction != null) {
			// A bound cache service is called directly; otherwise the same download is requested
			// by starting the cache service with extras, which works while unbound.
			if(this.audioCacheService != null) {
			    this.audioCacheService.download(songItem.uri, false, true, pendingAction);
			} else {
			    Intent dlIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			    dlIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", songItem.uri);
			    dlIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
			    dlIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingAction);
			    this.startService(dlIntent);
			}

			this.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			return true;
		    }

		    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    return true;
		}
	    }
	    break;
	}
	case 12: {
	    if(this.playlist != null) {
		songItem = this.playlist.getItem(trackIndex);
		// Download only, with no autoplay; as above the bound service is used when present,
		// otherwise an intent with AUTOPLAY false.
		if(songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
		    if(this.audioCacheService != null) {
			this.audioCacheService.downloadFile(songItem.uri);
			return true;
		    }

		    intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", songItem.uri);
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
		    this.startService(intent);
		    return true;
		}
	    }
	    break;
	}
	case 13: {
	    // Cancelling needs the bound cache service; without it the event is still consumed at the
	    // end.
	    if(this.playlist != null && this.audioCacheService != null) {
		songItem = this.playlist.getItem(trackIndex);
		if(songItem != null) {
		    this.audioCacheService.cancelDownload(songItem.uri);
		    return true;
		}
	    }
	    break;
	}
	case 14:
	// Both play entries start the chosen track through playTrack.
	case 15: {
	    this.playTrack(trackIndex);
	    this.getAnalyticsEventName();
	    this.getActivityTitleForAnalytics();
	    return true;
	}
	case 16: {
	    if(this.audioService != null) {
		// Pause and stop act only when the service is on this list and the chosen track is its
		// current one, so a menu on another row cannot pause unrelated playback.
		boolean isPlayingThisTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
		if(isPlayingThisTrack) {
		    this.audioService.playerType = 3;
		    this.audioService.setAutoPlay(false);
		    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		    this.startService(intent);
		    return true;
		}
	    }
	    break;
	}
	case 17: {
	    if(this.audioService != null) {
		boolean isPlayingThisTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
		if (isPlayingThisTrack) {
		    this.audioService.playerType = 3;
		    this.audioService.setAutoPlay(false);
		    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    this.startService(intent);
		    return true;
		}
	    }
	    break;
	}
	case 18: {
	    if(this.audioService != null && this.playlist != null) {
		// Resets the saved playback progress of a track to 0, stopping playback first when that
		// track is the one playing; the rows are redrawn so progress indicators update.
		boolean isPlayingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
		boolean doneClearing = false;
		if(isPlayingThisTrack) {
		    this.audioService.playerType = 3;
		    this.audioService.setAutoPlay(false);
		    this.audioService.stopPlayback();
		    if(this.audioCacheService != null) {
			this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
		    }

		    doneClearing = true;
		} else if(this.audioCacheService != null) {
		    this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
		    doneClearing = true;
		}

		if (doneClearing) {
		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
			return true;
		    }
		}
	    }
	    break;
	}
	case 19: {
	    if(this.playlist != null) {
		songItem = this.playlist.getItem(trackIndex);
		if(songItem != null) {
		    // Deletes the cached file, directly through the bound service or by starting the cache
		    // service with a DELETE intent.
		    if(this.audioCacheService != null) {
			this.audioCacheService.deleteFromCache(songItem.uri);
			return true;
		    }

		    intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", songItem.uri);
		    this.startService(intent);
		    return true;
		}
	    }
	    break;
	}
	default:
	    return super.onContextItemSelected(item);
	}

	return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	this.setToolbarTitle(R.string.Radio112769_activity_title);
	ViewStub inflater = this.findViewById(R.id.music_controls);
	if (inflater != null) {
	    // The stub is replaced by the radio controls layout; with an inflated id of -1 the
	    // inflated root keeps its own id. If inflation yields nothing, the stub is hidden (8 is
	    // View.GONE).
	    inflater.setLayoutResource(R.layout.radio_controls);
	    inflater.setInflatedId(-1);
	    if (inflater.inflate() == null) {
		inflater.setVisibility(8);
	    }
	}

	// Buttons are cached in fields; the lookups also run lazily in updatePlayPauseButtons, so the
	// null checks keep one view reference.
	if(this.playButton == null) {
	    this.playButton = this.findViewById(R.id.play);
	}

	if(this.playButton != null) {
	    this.playButton.setOnClickListener(this);
	}

	if(this.pauseButton == null) {
	    this.pauseButton = this.findViewById(R.id.pause);
	}

	if(this.pauseButton != null) {
	    this.pauseButton.setOnClickListener(this);
	}

	if(this.stopButton == null) {
	    this.stopButton = this.findViewById(R.id.stop);
	}

	if(this.stopButton != null) {
	    this.stopButton.setOnClickListener(this);
	}

	this.recyclerView = this.findViewById(R.id.recycler);
	this.recyclerView.setHasFixedSize(true);
	this.layoutManager = new LinearLayoutManager(this);
	this.recyclerView.setLayoutManager(this.layoutManager);
	// -1 is the constructor's "not yet looked up" value.
	if(this.defaultArtId == -1) {
	    this.defaultArtId = StationNames.getDefaultId(this);
	}

	boolean trackInfoPending = false;
	// Keys match the ones written in onSaveInstanceState; a restored item in "GettingTrackInfo"
	// marks an interrupted info fetch.
	if(savedInstanceState != null) {
	    trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
	    this.showingTrackInfo = trackInfoPending;
	    this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    if(this.pendingTrackInfoItem != null) {
		trackInfoPending = true;
	    }

	    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    this.statusText = savedInstanceState.getString("StatusText");
	    if(this.statusText != null) {
		// Restores the title text into the control bar right away, before the service reconnects.
		this.setTrackTitle(this.statusText);
	    }

	    this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent intent = this.getIntent();
	boolean fromNotification = false;
	if(intent != null) {
	    this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    fromNotification = intent.getBooleanExtra("fromNotification", false);
	}

	// Autoplay is allowed only on a first launch; a rotation (saved state present) or opening from
	// a notification leaves playback as it is.
	this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
	// While the manager is already loading or expanding, no new request is sent and the result
	// arrives through PlaylistManagerReceiver.
	if(!Radio112769_PlaylistManager.isLoadingOrExpanding(this)) {
	    this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112769_track_types, R.array.Radio112769_track_files);
	    if(this.playlistExpandable) {
		this.refreshNeeded = true;
		// The load uses a maximum age of 86400000 ms (one day) normally, and 0 when the info
		// dialog is showing or a fetch was pending.
		long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
		this.loadPlaylist(maxAge);
	    } else {
		// A playlist that needs no expansion is built synchronously from the resource arrays and
		// shown at once.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112769/radio_playlist_485542_504518_112769";
		Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio112769_track_files, R.array.Radio112769_track_titles, R.array.Radio112769_track_descriptions, R.array.Radio112769_track_types);
		trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		trackExpander.shuffleMode = this.getPlaylistMode();
		trackExpander.repeatMode = Playlist.RepeatMode.OFF;
		trackExpander.ownerClassName = this.getClass().getName();
		this.playlist = trackExpander.build();
		this.updatePlaylistView();
	    }
	} else {
	    // On a fresh launch during a busy manager the flag is still computed so the refresh item
	    // appears; after a rotation it was restored from the bundle.
	    if(savedInstanceState == null) {
		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112769_track_types, R.array.Radio112769_track_files);
		this.refreshNeeded = this.playlistExpandable;
	    }

	    // An expansion in progress should show the spinning refresh item; the request is kept in
	    // refreshSpinning if the menu is not built yet.
	    if(Radio112769_PlaylistManager.isExpanding(this)) {
		this.updateRefreshMenuItem();
	    }
	}

	// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
	// screen.
	this.setVolumeControlStream(3);
	AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	Display disp = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
	if(disp != null) {
	    this.displayRotation = disp.getRotation();
	}

	// -1 tells applyToolbarColors to read the text color from the toolbar theme.
	this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	switch(id) {
	case 2:
	    // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
	    // look up its child views.
	    this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
		    // Clearing the flag on OK or cancel keeps a later rotation from reopening the dialog.
		    Radio112769.this.showingTrackInfo = false;
		}
	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
		    Radio112769.this.showingTrackInfo = false;
		}
	    }).create();
	case 3: {
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(this.getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
		    // Cancelling the progress dialog aborts the fetch and forgets the item; removeDialog
		    // discards the cached dialog so the next showDialog(3) builds a fresh one.
		    if(Radio112769.this.trackInfoTask != null) {
			Radio112769.this.trackInfoTask.cancel(true);
			Radio112769.this.trackInfoTask = null;
			Radio112769.this.pendingTrackInfoItem = null;
			Radio112769.this.removeDialog(3);
		    }
		}
	    });
	    return progressDialog;
	}
	default:
	    return super.onCreateDialog(id);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater menuInflater = this.getMenuInflater();
	menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	if(this.shareVisible) {
	    MenuItem shareItem = menu.findItem(R.id.share);
	    if(shareItem != null) {
		shareItem.setShowAsAction(2);
		if(shareItem != null) {
		    shareItem.setShowAsAction(2);
		    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}

	if(this.refreshNeeded) {
	    this.refreshMenuItem = menu.findItem(R.id.refresh);
	    if(this.refreshSpinning) {
		this.updateRefreshMenuItem();
	    }
	} else {
	    this.refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}

	// Calls the base class's overload with the inflater and a false flag.
	return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
	if(this.trackInfoTask != null) {
	    this.trackInfoTask.cancel(true);
	    this.trackInfoTask = null;
	}

	this.pendingTrackInfoItem = null;
	this.audioService = null;
	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	switch(item.getItemId()) {
	case R.id.stop: {
	    if(this.audioService != null) {
		Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	    }

	    result = true;
	    break;
	}
	case R.id.refresh:
	    // The scroll position is saved first so updatePlaylistView can restore it when the
	    // expanded list arrives.
	    this.savePlaylistPosition();
	    this.expandPlaylist();
	    this.getAnalyticsEventName();
	    this.getActivityTitleForAnalytics();
	    result = true;
	    break;
	case R.id.goto_current_track:
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    result = true;
	    break;
	case R.id.shuffle_mode_on:
	    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    result = false;
	    break;
	case R.id.shuffle_mode_off:
	    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    result = false;
	    break;
	case R.id.repeat_mode_off:
	    if(this.playlist != null) {
		this.setRepeatMode(Playlist.RepeatMode.OFF, null);
		result = true;
	    }
	    break;
	case R.id.repeat_mode_all:
	    if(this.playlist != null) {
		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		result = true;
	    }
	    break;
	case R.id.repeat_mode_single:
	    if(this.playlist != null) {
		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		result = true;
	    }
	    break;
	case R.id.share: {
	    String description = "";
	    AudioItem item2;
	    // When the service has a track, its now-playing text is used (unless it is the no_track
	    // placeholder) plus the uri of a remote item; otherwise the local current item is
	    // described. An empty result falls back to the station name.
	    if(this.audioService != null && this.audioService.hasTrack()) {
		String currentProgram = this.audioService.getNowPlayingText();
		if(currentProgram != null && currentProgram.length() > 0 && !currentProgram.equals(this.getString(R.string.no_track))) {
		    description = this.getString(R.string.listening_to, new Object[]{currentProgram});
		}

		item2 = this.audioService.getCurrentItem();
		if(item2 != null && item2.isRemote()) {
		    if(description.length() > 0) {
			description += " ";
		    }

		    description += item2.uri;
		}
	    } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
		item2 = this.playlist.getCurrentItem();
		description = this.describeItem(item2);
	    }

	    if(description.length() == 0) {
		description = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultArtId)});
	    }

	    Intent shareIntent = new Intent("android.intent.action.SEND");
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra("android.intent.extra.TEXT", description);
	    this.startActivity(shareIntent);
	    result = true;
	}
	}

	if(!result) {
	    result = super.onOptionsItemSelected(item);
	}

	return result;
    }

    @Override
    protected void onPause() {
	super.onPause();
	this.savePlaylistPosition();
	this.isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if(id == 2) {
	    if(this.showingTrackInfo && this.trackInfoView != null) {
		TextView headingView = this.trackInfoView.findViewById(R.id.title_text);
		if(headingView != null) {
		    String titleText = this.trackInfoTitle;
		    // An empty title falls back to the track_has_no_title string so the heading is never
		    // blank.
		    if(titleText == null || titleText.length() <= 0) {
			titleText = this.getString(R.string.track_has_no_title);
		    }

		    headingView.setText(titleText);
		}

		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
		if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
		    if(artistHeading != null) {
			artistHeading.setVisibility(0);
		    }

		    if(artistLine != null) {
			artistLine.setVisibility(0);
		    }

		    if(artistTextView != null) {
			artistTextView.setText(this.trackInfoArtist);
			artistTextView.setVisibility(0);
		    }
		} else {
		    if(artistHeading != null) {
			artistHeading.setVisibility(8);
		    }

		    if(artistLine != null) {
			artistLine.setVisibility(8);
		    }

		    if(artistTextView != null) {
			artistTextView.setVisibility(8);
		    }
		}

		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
		if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
		    if(albumHeading != null) {
			albumHeading.setVisibility(0);
		    }

		    if(albumLine != null) {
			albumLine.setVisibility(0);
		    }

		    if(albumTextView != null) {
			albumTextView.setText(this.trackInfoAlbum);
			albumTextView.setVisibility(0);
		    }
		} else {
		    if(albumHeading != null) {
			albumHeading.setVisibility(8);
		    }

		    if(albumLine != null) {
			albumLine.setVisibility(8);
		    }

		    if(albumTextView != null) {
			albumTextView.setVisibility(8);
		    }
		}

		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
		if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
		    if(yearHeading != null) {
			yearHeading.setVisibility(0);
		    }

		    if(yearLine != null) {
			yearLine.setVisibility(0);
		    }

		    if(yearTextView != null) {
			yearTextView.setText(this.trackInfoYear);
			yearTextView.setVisibility(0);
		    }
		} else {
		    if(yearHeading != null) {
			yearHeading.setVisibility(8);
		    }

		    if(yearLine != null) {
			yearLine.setVisibility(8);
		    }

		    if(yearTextView != null) {
			yearTextView.setVisibility(8);
		    }
		}

		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
		if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
		    if(shoutcastHeading != null) {
			shoutcastHeading.setVisibility(0);
		    }

		    if(shoutcastLine != null) {
			shoutcastLine.setVisibility(0);
		    }

		    if(shoutcastTextView != null) {
			shoutcastTextView.setText(this.trackInfoShoutcast);
			shoutcastTextView.setVisibility(0);
		    }
		} else {
		    if(shoutcastHeading != null) {
			shoutcastHeading.setVisibility(8);
		    }

		    if(shoutcastLine != null) {
			shoutcastLine.setVisibility(8);
		    }

		    if(shoutcastTextView != null) {
			shoutcastTextView.setVisibility(8);
		    }
		}

		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
		if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
		    if(descriptionHeading != null) {
			descriptionHeading.setVisibility(0);
		    }

		    if(descriptionLine != null) {
			descriptionLine.setVisibility(0);
		    }

		    if(descriptionTextView != null) {
			descriptionTextView.setText(this.trackInfoDescription);
			descriptionTextView.setVisibility(0);
			final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
			    // restore the scroll position once the dialog has been laid out
			    scrollView.post(new Runnable() {
				@Override
				public final void run() {
				    scrollView.scrollTo(0, Radio112769.this.trackInfoScrollY);
				}
			    });
			}
		    }
		} else {
		    if(descriptionHeading != null) {
			descriptionHeading.setVisibility(8);
		    }

		    if(descriptionLine != null) {
			descriptionLine.setVisibility(8);
		    }

		    if(descriptionTextView != null) {
			descriptionTextView.setVisibility(8);
		    }
		}
	    }
	} else if(id == 3) {
	    // Live streams query listener stats; other items read tags from an asset or a stream URL.
	    // Every path ends in showTrackInfo, which closes this dialog and opens id 2.
	    final AudioItem pendingInfoItem = this.pendingTrackInfoItem;
	    if(pendingInfoItem != null) {
		if(pendingInfoItem.type.isLiveStream()) {
		    // Skips the network when this uri is the last one that failed and shows the item with
		    // empty stats instead.
		    if(this.isNewBadHtml(pendingInfoItem.uri)) {
			this.pendingTrackInfoItem = pendingInfoItem;
			ListenerStatsTask.LoadCallback streamListener = new ListenerStatsTask.LoadCallback() {
			    public final void onServerAccepted(String url, int port) {
			    }

			    @Override
			    public final void onLoaded(ListenerStats result) {
				String url = pendingInfoItem.uri;
				// A null or empty result marks this uri as bad so the next request for it skips
				// the query.
				if(result == null || result == ListenerStats.empty()) {
				    Radio112769.this.lastBadHtml = url;
				}

				Radio112769.this.showTrackInfo(pendingInfoItem, result);
			    }
			};
			ListenerStatsTask streamTask = new ListenerStatsTask(streamListener);
			this.trackInfoTask = streamTask;
			streamTask.execute(new String[]{pendingInfoItem.uri});
		    } else {
			this.showTrackInfo(pendingInfoItem, ListenerStats.empty());
		    }
		} else {
		    this.pendingTrackInfoItem = pendingInfoItem;
		    TrackInfoCallback infoListener = new TrackInfoCallback() {
			public final void onServerAccepted(String url, int port) {
			}

			@Override
			public final void onTrackInfo(TrackInfo info) {
			    // The tag result is not used here; the dialog is built from the item with empty
			    // stats.
			    ListenerStats result = ListenerStats.empty();
			    Radio112769.this.showTrackInfo(pendingInfoItem, result);
			}
		    };
		    if(pendingInfoItem.isAsset()) {
			AssetInfoTask assetTask = new AssetInfoTask(infoListener);
			this.trackInfoTask = assetTask;
			try {
			    String fileName = pendingInfoItem.uri;
			    String folder = this.playlist != null ? this.playlist.folder : null;
			    // For example folder "radio" and file "a.mp3" give "radio/a.mp3"; a null or empty
			    // folder leaves the file name alone.
			    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
			    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
			} catch(IOException exc) {
			    // If the asset cannot be opened, the fetch is dropped and the dialog removal is
			    // posted to the handler instead of being run inside onPrepareDialog.
			    exc.printStackTrace();
			    this.trackInfoTask = null;
			    this.pendingTrackInfoItem = null;
			    if(this.handler != null) {
				this.handler.post(new Runnable() {
				    @Override
				    public final void run() {
					Radio112769.this.removeDialog(3);
				    }
				});
			    }
			}
			// Returns so the stream task below is not started for an asset item.
			return;
		    }

		    StreamInfoTask urlTask = new StreamInfoTask(infoListener);
		    this.trackInfoTask = urlTask;
		    urlTask.execute(new String[]{pendingInfoItem.uri});
		}
	    } else if(this.handler != null) {
		this.handler.post(new Runnable() {
		    @Override
		    public final void run() {
			Radio112769.this.removeDialog(3);
		    }
		});
	    }
	}

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch(requestCode) {
	case 1:
	    if(grantResults.length > 0 && grantResults[0] == 0) {
		this.setAsRingtone(this.permissionTrackIndex, 1);
	    }
	    break;
	case 2:
	    if(grantResults.length > 0 && grantResults[0] == 0) {
		this.setAsRingtone(this.permissionTrackIndex, 2);
	    }
	    break;
	case 3:
	    if(grantResults.length > 0 && grantResults[0] == 0) {
		this.setAsRingtone(this.permissionTrackIndex, 4);
	    }
	    break;
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	this.permissionRequestCode = -1;
	this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	if(this.playlistExpandable) {
	    AdManager.refresh();
	    PlaylistStatus playlistStatus = Radio112769_PlaylistManager.readStatus(this);
	    if(playlistStatus == PlaylistStatus.EXPANDED) {
		this.expandPlaylist();
	    } else if(playlistStatus == PlaylistStatus.SAVED) {
		long savedPlaylistMaxAgeMillis = 86400000L;
		this.loadPlaylist(savedPlaylistMaxAgeMillis);
	    }
	}

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	this.isRetaining = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if(this.pendingTrackInfoItem != null) {
	    outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
	}

	// The key must match the "LastBad7Html" spelling read in onCreate or the bad-uri memory is
	// lost on rotation.
	outState.putString("LastBad7Html", this.lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	if(this.showingTrackInfo && this.trackInfoView != null) {
	    View view = this.trackInfoView.findViewById(R.id.scrollview);
	    if(view != null) {
		this.trackInfoScrollY = view.getScrollY();
		outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	    }
	}

	outState.putString("TrackInfoTitle", this.trackInfoTitle);
	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	outState.putString("TrackInfoArtist", this.trackInfoArtist);
	outState.putString("TrackInfoYear", this.trackInfoYear);
	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	outState.putString("TrackInfoDescription", this.trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
	outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
	super.onStart();
	this.playerType = PodcastPreferences.getPlayerType(this);
	if(!this.serviceBound && !this.serviceBinding) {
	    this.serviceBinding = true;
	    Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
	    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
	    this.bindService(serviceIntent, this.audioServiceConnection, 1);
	}

	if(this.audioServiceReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
	    filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
	    filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
	    filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
	    filter.addCategory("android.intent.category.DEFAULT");
	    this.audioServiceReceiver = new Radio112769.AudioServiceReceiver();
	    if(this.audioServiceReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	    }
	}

	if(this.setRingtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
	    filter.addCategory("android.intent.category.DEFAULT");
	    this.setRingtoneReceiver = new Radio112769.SetRingtoneReceiver();
	    if(this.setRingtoneReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	    }
	}

	if(this.playlistManagerReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.ERROR");
	    filter.addCategory("android.intent.category.DEFAULT");
	    this.playlistManagerReceiver = new Radio112769.PlaylistManagerReceiver();
	    if(this.playlistManagerReceiver != null) {
		this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
	    }
	}

	// Refreshes the controls from the service if it is already connected; otherwise
	// onServiceConnected does it.
	this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
	super.onStop();
	if(this.playlistExpandable) {
	    if(!Radio112769_PlaylistManager.isSavingOrExpanding(this)) {
	        this.savePlaylist();
	    }
	}

	if(this.cacheSyncTask != null) {
	    this.cacheSyncTask.cancel(true);
	    this.cacheSyncTask = null;
	}

	this.stopBlinking();
	// Unbinds also when only binding, since bindService has already registered the connection.
	if(this.serviceBound || this.serviceBinding) {
	    this.unbindService(this.audioServiceConnection);
	    this.serviceBound = false;
	    this.serviceBinding = false;
	}

	if(this.audioServiceReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
	    this.audioServiceReceiver = null;
	}

	if(this.setRingtoneReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
	    this.setRingtoneReceiver = null;
	}

	if(this.playlistManagerReceiver != null) {
	    this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
	    this.playlistManagerReceiver = null;
	}

	// Dropping the view references makes the next updatePlaybackUi look them up again and reset
	// the title from the service.
	this.trackTitleView = null;
	this.seekBar = null;
	this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
	if(position >= 0) {
	    this.playTrack(position);
	    this.getAnalyticsEventName();
	    this.getActivityTitleForAnalytics();
	}

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	if(this.playlist != null && this.playlist.isValidIndex(position)) {
	    AudioItem item = this.playlist.getItem(position);
	    if(item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

	    // The ringtone entry appears only on devices with a phone radio.
	    if(this.ringtoneEnabled && this.isPhone()) {
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }

	    if(this.notificationSoundEnabled) {
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }

	    if(this.alarmSoundEnabled) {
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }

	    if(this.shareEnabled) {
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}

    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return this.getString(R.string.Radio112769_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
	return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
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

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	if(backgroundColor != -1) {
	    this.toolbarColor = backgroundColor;
	    LinearLayout controlLayout = this.findViewById(R.id.music_controls);
	    if(controlLayout != null) {
		controlLayout.setBackgroundColor(this.toolbarColor);
	    }
	}

	this.applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
	this.setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is put in the manager's shared slot before starting the service because the
     * SAVE action reads it from there.
     */
    private void savePlaylist() {
	Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.action.SAVE", null, this, Radio112769_PlaylistManager.class);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112769_playlist.json");
	Radio112769_PlaylistManager.setSharedPlaylist(this.playlist);
	this.startService(serviceIntent);
    }

    /**
     * True only for a non-null uri that differs from the last failed one, so a null uri never
     * triggers a query.
     */
    private boolean isNewBadHtml(String html) {
	return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * A path counts as cached only when the cache service is bound and its cache path for the
     * entry exists on disk.
     */
    private boolean isCachedFile(String path) {
	return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a freshly loaded list to the service without losing the service's place. If the
     * service's list equals the local one, only the player state is copied; if it is some other
     * list, the service is left untouched; if it is the same list in a new object, the service's
     * current track is selected in the new list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
	if(this.audioService != null && newPlaylist != null) {
	    Playlist currentPlaylist = this.audioService.getPlaylist();
	    if(currentPlaylist != null) {
		Playlist.prepare();
		if(!currentPlaylist.equals((Object) this.playlist)) {
		    if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
			return;
		    }

		    // keep the track the service is on selected in the new list
		    int selectedTrackIndex = currentPlaylist.getCurrentIndex();
		    // For example the service's list says index 3 but its current item is a different
		    // track: the item is searched in the new list by identity and then by uri, and an
		    // index of -1 leaves the selection unchanged.
		    if(selectedTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(selectedTrackIndex), this.audioService.getCurrentItem())) {
			AudioItem currentItem = this.audioService.getCurrentItem();
			if(currentItem != null) {
			    selectedTrackIndex = newPlaylist.indexOf(currentItem);
			    if(selectedTrackIndex == -1) {
				selectedTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
			    }
			} else {
			    selectedTrackIndex = -1;
			}
		    }

		    if(newPlaylist.isValidIndex(selectedTrackIndex)) {
			newPlaylist.setCurrentIndex(selectedTrackIndex);
		    }
		}

		newPlaylist.playerState = this.audioService.getPlaybackState();
	    }

	    this.audioService.setPlaylist(newPlaylist);
	    this.audioService.playerType = 3;
	}
    }

    /**
     * First permission step: stores the request and asks the user to allow writing system
     * settings; OK opens the system screen with request code 50, whose answer resumes the flow in
     * onActivityResult.
     */
    private void promptWriteSettings(int ringtoneType, int trackIndex) {
	this.permissionRequestCode = ringtoneType;
	this.permissionTrackIndex = trackIndex;
	this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
	    @Override
	    public final void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case -2: {
		    Radio112769.this.permissionRequestCode = -1;
		    Radio112769.this.permissionTrackIndex = -1;
		    break;
		} case -1: {
		    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		    intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
		    Radio112769.this.startActivityForResult(intent, 50);
		    break;
		} default: {
		    Radio112769.this.permissionRequestCode = -1;
		    Radio112769.this.permissionTrackIndex = -1;
		}
		}

	    }
	}, new DialogInterface.OnCancelListener() {
	    @Override
	    public final void onCancel(DialogInterface dialog) {
		Radio112769.this.permissionRequestCode = -1;
		Radio112769.this.permissionTrackIndex = -1;
	    }
	});
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the main-thread handler. It
     * closes the progress dialog and fills the info fields: with stats the title gets the song
     * title on its own line and the stats block is built, without them only the item title is
     * used.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
	this.trackInfoTask = null;
	this.pendingTrackInfoItem = null;
	if(this.handler != null) {
	    Runnable rx = new Runnable() {
		@Override
		public final void run() {
		    Radio112769.this.removeDialog(3);
		    if(result != null && result != ListenerStats.empty()) {
			String newline = System.getProperty("line.separator");
			if(result.getSongTitle().length() > 0) {
			    // For example item title "Station" and song "Tune" give "Station", two line
			    // separators, then "Tune".
			    Radio112769.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
			    Radio112769.this.trackInfoTitle = item.title;
			}

			// A status of 0 reads as offline, any other value as online; the listener counts and
			// bitrate are formatted into one line each.
			String serverStatus = Radio112769.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String streamListeners = Radio112769.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
			String peakListeners = Radio112769.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
			String maxListeners = Radio112769.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
			String bitrate = Radio112769.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
			Radio112769.this.trackInfoShoutcast = serverStatus + newline + streamListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
		    } else {
			Radio112769.this.trackInfoTitle = item.title;
			Radio112769.this.trackInfoShoutcast = "";
		    }

		    Radio112769.this.trackInfoArtist = "";
		    Radio112769.this.trackInfoAlbum = "";
		    Radio112769.this.trackInfoYear = "";
		    Radio112769.this.trackInfoDescription = item.description;
		    Radio112769.this.trackInfoScrollY = 0;
		    Radio112769.this.showingTrackInfo = true;
		    Radio112769.this.showDialog(2);
		    Radio112769.this.isNewBadHtml(item.uri);
		}
	    };
	    this.handler.post(rx);
	}

    }

    /**
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); any other value, 3 included,
     * throws IllegalArgumentException, so callers must pass the mapped type, not the menu code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
	int resourceId = -1;
	switch(ringtoneType) {
	case 1:
	    resourceId = R.string.ringtone;
	    break;
	case 2:
	    resourceId = R.string.notification_sound;
	    break;
	case 3:
	default:
	    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	case 4:
	    resourceId = R.string.alarm_sound;
	}

	return this.getString(resourceId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code it receives;
     * dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener answerListener, DialogInterface.OnCancelListener cancelListener) {
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, answerListener).setNegativeButton(android.R.string.cancel, answerListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Final step of setting a sound: it needs mounted external storage, a playlist and a valid
     * non-live item, then starts SetRingtoneService with the item, folder and type. Each failed
     * check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
	String state = Environment.getExternalStorageState();
	if("mounted".equals(state)) {
	    if(this.playlist != null) {
		AudioItem item = null;
		if(this.playlist.isValidIndex(trackIndex)) {
		    item = this.playlist.getItem(trackIndex);
		}

		if(item != null) {
		    if(item.type.isLiveStream()) {
			String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)});
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		    } else if(this.isPhone() || ringtoneType != 1) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(intent);
		    } else {
			int message = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		    }
		} else {
		    int message = R.string.error_could_not_get_selected_item;
		    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	    } else {
		int message = R.string.error_no_playlist;
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    }
	} else {
	    String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
	if(text != null && text.length() > 0) {
	    if(this.toast == null) {
		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }

	    if(this.toast != null) {
		this.toast.setText(text);
		this.toast.show();
	    }
	}

    }

    private void setTimeText(String timeString) {
	if(this.currentTimeView == null) {
	    this.currentTimeView = this.findViewById(R.id.time_current);
	}

	if(this.currentTimeView != null) {
	    this.currentTimeView.setText(timeString);
	}

    }

    /**
     * Also stores the text in statusText so it survives rotation and can be compared with the
     * no_track placeholder.
     */
    private void setTrackTitle(String trackTitle) {
	this.statusText = trackTitle;
	if(this.trackTitleView == null) {
	    this.trackTitleView = this.findViewById(R.id.track_title);
	}

	if(this.trackTitleView != null) {
	    this.trackTitleView.setText(trackTitle);
	}

    }

    /**
     * Picks the main text color (from the theme when textColor is -1, a theme id of 0 meaning no
     * theme) and derives a secondary color from it, then tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private void applyToolbarColors(int textColor) {
	if(textColor == -1) {
	    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    if(theme != 0) {
		this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
	    }
	} else {
	    this.toolbarTextColor = textColor;
	}

	this.toolbarTextColorAlt = this.toolbarTextColor;
	int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if(theme != 0) {
	    this.toolbarTextColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.toolbarTextColor);
	}

	ImageView playImageView = this.findViewById(R.id.play);
	if(playImageView != null) {
	    playImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseImageView = this.findViewById(R.id.pause);
	if(pauseImageView != null) {
	    pauseImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	TextView optionalTextView = this.findViewById(R.id.track_title);
	if(optionalTextView != null) {
	    optionalTextView.setTextColor(this.toolbarTextColor);
	}

	optionalTextView = this.findViewById(R.id.time_current);
	if(optionalTextView != null) {
	    optionalTextView.setTextColor(this.toolbarTextColor);
	}

	ImageView optionalImageView = this.findViewById(R.id.stop);
	if(optionalImageView != null) {
	    optionalImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

    }

    /**
     * Seeds the manager's shared slot with an empty playlist carrying path, modes and owner, then
     * asks the manager to fill it from the resource arrays and save it afterwards. The result
     * arrives as PLAYLIST_EXPANDED and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
	Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112769_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Radio112769/radio_playlist_485542_504518_112769";
	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	expander.shuffleMode = this.getPlaylistMode();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.ownerClassName = this.getClass().getName();
	Radio112769_PlaylistManager.setSharedPlaylist(expander.build());
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112769_track_files);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112769_track_titles);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112769_track_descriptions);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112769_track_types);
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112769_playlist.json");
	serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	this.startService(serviceIntent);
	this.updateRefreshMenuItem();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps its playlist, restores the saved
     * scroll position, then applies a one-time autoplay if the service is connected.
     */
    private void updatePlaylistView() {
	if(this.recyclerView != null) {
	    if(this.recyclerView.getAdapter() == null) {
		AudioListAdapter newAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112769);
		this.recyclerView.setAdapter(newAdapter);
	    } else {
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if(adapter != null) {
		    adapter.setPlaylist(this.playlist);
		}
	    }

	    SharedPreferences prefs = this.getPreferences(0);
	    if(prefs != null) {
		int listIndex = prefs.getInt("listIndex", 0);
		if(this.layoutManager != null) {
		    this.layoutManager.scrollToPosition(listIndex);
		}
	    }

	    if(this.playlist != null && this.audioService != null) {
		boolean thisIsTheCurrentList;
		// Autoplay runs only when the service is stopped, or paused on another list; for example a
		// launch with "AutoPlayTrack" 2 while stopped plays track 2. A requested track wins over
		// the start-of-launch default of track 0.
		if(this.autoPlayTrack >= 0) {
		    thisIsTheCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		    if(this.audioService.isStopped() || this.audioService.isPaused() && !thisIsTheCurrentList) {
			this.playTrack(this.autoPlayTrack);
		    }

		    this.autoPlayTrack = -1;
		} else {
		    // With no pending autoplay nothing is played and the flag is left as is.
		    if(!this.autoPlayOnStart) {
			return;
		    }

		    thisIsTheCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		    if(this.audioService.isStopped() || this.audioService.isPaused() && !thisIsTheCurrentList) {
			this.playTrack(0);
		    }
		}

		this.autoPlayOnStart = false;
	    }

	}
    }

    /**
     * Selects the track locally and, when the adapter has an item there and the service is
     * connected, gives the service this list and sends a play intent with the index; it rebinds if
     * the connection was lost.
     */
    private void playTrack(int trackIndex) {
	if(this.playlist != null) {
	    this.playlist.setCurrentIndex(trackIndex);
	}

	AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
	AudioItem curItem = adapter != null?(AudioItem)adapter.getItem(trackIndex):null;
	if(curItem != null && this.audioService != null) {
	    this.audioService.setPlaylist(this.playlist);
	    this.audioService.playerType = 3;
	    this.audioService.setAutoPlay(false);
	    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
	    this.startService(intent);
	    // Forgets the title view so updatePlaybackUi refreshes the title from the service.
	    this.trackTitleView = null;
	    if(!this.serviceBound) {
		this.serviceBinding = true;
		this.bindService(intent, this.audioServiceConnection, 1);
	    } else {
		this.updatePlaybackUi();
	    }
	}

    }

    /**
     * One preference file is shared across audio screens, so the shuffle and repeat choices apply
     * to all of them.
     */
    private SharedPreferences getPrefs() {
	return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
	return "Radio".toLowerCase() + "_event";
    }

    /**
     * A saved preference wins; without one the mode comes from the local playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode mode = null;
	SharedPreferences prefs = this.getPrefs();
	if(prefs != null) {
	    String savedMode = prefs.getString("PLAYLIST_MODE", null);
	    if(savedMode != null) {
		mode = Playlist.ShuffleMode.valueOf(savedMode);
	    }
	}
	if(mode == null) {
	    if(this.playlist != null) {
		mode = this.playlist.shuffleMode;
	    } else if(this.audioService != null) {
		mode = this.audioService.getShuffleMode();
	    } else {
		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}

	return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
     * state name and current index in this activity's private preferences.
     */
    private void savePlaylistPosition() {
	if(this.layoutManager != null) {
	    int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	    if(listIndex == -1) {
		listIndex = 0;
	    }

	    SharedPreferences prefs = this.getPreferences(0);
	    if(prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
		    editor.putInt("listIndex", listIndex);
		    if(this.playlist != null) {
			editor.putString("playerState", this.playlist.playerState.name());
			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		    }

		    editor.commit();
		}
	    }

	}
    }

    private boolean isPlayingThisPlaylist() {
	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
	boolean result = true;
	if(Build.VERSION.SDK_INT >= 23) {
	    result = Settings.System.canWrite(this);
	}

	return result;
    }

    /**
     * Only a reported phone type of 0 (PHONE_TYPE_NONE) counts as not a phone; a missing telephony
     * service still counts as a phone.
     */
    private boolean isPhone() {
	boolean result = true;
	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
	if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
	    result = false;
	}

	return result;
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu does it once the menu is built.
     */
    private void updateRefreshMenuItem() {
	boolean spinnerDelayed = true;
	if(this.refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
	    spinnerDelayed = false;
	}

	this.refreshSpinning = spinnerDelayed;
    }

    private void hideRefreshProgress() {
	if(this.refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
	}

	this.refreshSpinning = false;
    }

    /**
     * Stopping the timer also forces the time label visible, since a tick may have left it
     * invisible.
     */
    private void stopBlinking() {
	if(this.blinkTimer != null && this.currentTimeView != null) {
	    this.blinkTimer.stop();
	    this.currentTimeView.setVisibility(0);
	}
    }

    private void startBlinking() {
	if(this.blinkTimer != null) {
	    this.blinkTimer.start();
	}
    }

    private void resetSeekBar() {
	if(this.seekBar == null) {
	    this.seekBar = this.findViewById(R.id.seekbar);
	}

	if(this.seekBar != null) {
	    this.seekBar.setProgress(0);
	}

	this.setTimeText("0:00");
    }

    /**
     * Refreshes the control bar only when the service is on this list: title if its view was
     * dropped, elapsed time, a one-second progress update while playing, and the play/pause
     * buttons.
     */
    private void updatePlaybackUi() {
	if(this.audioService != null && this.isPlayingThisPlaylist()) {
	    if(this.audioService.hasTrack()) {
		if(this.trackTitleView == null) {
		    String text = this.audioService.getNowPlayingText();
		    this.setTrackTitle(text);
		}

		int seekPosition_current = this.audioService.getPosition();
		// A position of -1 shows "0:00".
		String curString = seekPosition_current != -1?TimeFormatter.format(seekPosition_current):"0:00";
		this.setTimeText(curString);
		if(this.audioService.isPlaying() && this.currentTimeView != null) {
		    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
		}
	    } else {
		this.setTimeText("0:00");
	    }

	    boolean isPlaying = this.audioService.isPlaying();
	    this.updatePlayPauseButtons(isPlaying);
	}

    }

    /**
     * Pause is shown only when playing this list; otherwise play is shown. Each button is hidden
     * with 8 (GONE) and shown with 0 (VISIBLE).
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
	boolean showPause = isPlaying && this.isPlayingThisPlaylist();
	if(this.playButton == null) {
	    this.playButton = this.findViewById(R.id.play);
	}

	if(this.playButton != null) {
	    if(showPause) {
		this.playButton.setVisibility(8);
	    } else {
		this.playButton.setVisibility(0);
	    }
	}

	if(this.pauseButton == null) {
	    this.pauseButton = this.findViewById(R.id.pause);
	}

	if(this.pauseButton != null) {
	    if(showPause) {
		this.pauseButton.setVisibility(0);
	    } else {
		this.pauseButton.setVisibility(8);
	    }
	}

    }

    /**
     * Registered for the ringtone-set and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	public SetRingtoneReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    } else if("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
	    }

	}
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this screen's list, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	public AudioServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if(!Radio112769.this.isPlayingThisPlaylist()) {
		return;
	    }

	    if("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
		String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
		intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
		// The state string is turned back into AudioService.PlaybackState by name; after any state
		// change the rows are redrawn.
		switch(AudioService.PlaybackState.valueOf(state)) {
		case Preparing:
		    if(Radio112769.this.audioService != null) {
			Radio112769.this.setTrackTitle(Radio112769.this.audioService.getNowPlayingText());
		    }

		    Radio112769.this.updatePlayPauseButtons(true);
		    Radio112769.this.stopBlinking();
		    if(Radio112769.this.seekBar != null) {
			Radio112769.this.seekBar.setProgress(0);
		    }

		    Radio112769.this.setTimeText("0:00");
		    break;
		case Stopped:
		    Radio112769.this.resetSeekBar();
		    Radio112769.this.updatePlayPauseButtons(false);
		    Radio112769.this.stopBlinking();
		    // On stop the title is blanked unless it already shows the no_track placeholder.
		    if(Radio112769.this.statusText != null && !Radio112769.this.statusText.equals(Radio112769.this.getString(R.string.no_track))) {
			Radio112769.this.setTrackTitle("");
		    }
		    break;
		case Playing:
		    Radio112769.this.updatePlaybackUi();
		    Radio112769.this.updatePlayPauseButtons(true);
		    Radio112769.this.stopBlinking();
		    break;
		case Paused:
		    Radio112769.this.updatePlayPauseButtons(false);
		    // Paused playback makes the time label blink until playing resumes or the screen
		    // stops.
		    Radio112769.this.startBlinking();
		    break;
		default:
		    break;
		}

		RecyclerView.Adapter adapter = Radio112769.this.recyclerView.getAdapter();
		if(adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
		// Position updates move the seek bar when it has been found and always update the time
		// text.
		int seekPosition_current;
		String curString;
		if(Radio112769.this.seekBar != null) {
		    seekPosition_current = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
		    Radio112769.this.seekBar.setProgress(seekPosition_current);
		    curString = TimeFormatter.format(seekPosition_current);
		    Radio112769.this.setTimeText(curString);
		} else {
		    seekPosition_current = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
		    curString = TimeFormatter.format(seekPosition_current);
		    Radio112769.this.setTimeText(curString);
		}
	    } else if("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
		// Empty text becomes the no_track placeholder; while stopped, a title other than the
		// placeholder is blanked instead of being overwritten with new text.
		if(text == null || text.length() == 0) {
		    text = Radio112769.this.getString(R.string.no_track);
		} else if(Radio112769.this.audioService != null && Radio112769.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio112769.this.statusText != null && !Radio112769.this.statusText.equals(Radio112769.this.getString(R.string.no_track))) {
		    text = "";
		}

		Radio112769.this.setTrackTitle(text);
	    } else if("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
	    } else if("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
		String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
		if(text != null) {
		    Radio112769.this.setTrackTitle(text);
		}
	    }

	}
    }

    /**
     * Declared with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	public AudioCacheServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
    }

    /**
     * Reconciles cache entries for every track with the files on disk and with current playback,
     * off the main thread, and returns whether any entry changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

	@Override
	protected final Boolean doInBackground(Object... params) {
	    Playlist currentPlaylist = Radio112769.this.playlist;
	    boolean changed = false;
	    if(currentPlaylist != null && Radio112769.this.audioCacheService != null) {
		boolean keepCachedAudioFiles = CacheSettings.isCacheEnabled();
		boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
		String url;
		if(Radio112769.this.audioService != null) {
		    boolean thisPlaylistIsPlaying = Radio112769.this.playlist.isSamePlaylist(Radio112769.this.audioService.getPlaylist());
		    // When another list is playing, an empty item stands in for the current track.
		    AudioItem currentTrack = thisPlaylistIsPlaying ? Radio112769.this.audioService.getCurrentItem() : AudioItem.empty();
		    int trackCount = Radio112769.this.playlist.size();

		    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
		    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
			AudioItem item = Radio112769.this.playlist.getItem(i);
			if(item != null) {
			    url = item.uri;
			    boolean isCurrentTrack = item.isSameAs(currentTrack);
			    if(Radio112769.this.audioCacheService.hasEntry(url)) {
				CacheItem cacheItem = Radio112769.this.audioCacheService.getCacheItem(url);
				// A downloaded flag is cleared when caching is off or the file is gone; a
				// DOWNLOADED state without the flag either sets the flag (file still present) or
				// falls back to NONE.
				if(cacheItem.downloaded) {
				    if(!(keepCachedAudioFiles && Radio112769.this.isCachedFile(cacheItem.fileName))) {
					Radio112769.this.audioCacheService.setItemFlag(url, false);
					changed = true;
				    }
				} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if(keepCachedAudioFiles && Radio112769.this.isCachedFile(cacheItem.fileName)) {
					Radio112769.this.audioCacheService.setItemFlag(url, true);
				    } else {
					Radio112769.this.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				    }

				    changed = true;
				}

				CacheItem.CacheState state = cacheItem.state;
				// With auto download on, queued non-live downloadable items are started; otherwise
				// a PLAYING or STREAMING mark on a track that is not the one playing is reset to
				// STOPPED.
				if(autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
				    if(item.isDownloadable() && !item.type.isLiveStream()) {
					Radio112769.this.audioCacheService.downloadFile(item.uri);
				    }
				} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!thisPlaylistIsPlaying || !isCurrentTrack)) {
				    Radio112769.this.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
				    changed = true;
				}
			    }

			    // The current track's entry is set to STREAMING, PLAYING or PAUSED from the
			    // service; when the service is neither playing nor paused the entry is left alone.
			    if(thisPlaylistIsPlaying && isCurrentTrack) {
				CacheItem.CacheState playState;
				if(Radio112769.this.audioService.isPlaying()) {
				    playState = Radio112769.this.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING;
				} else {
				    if(!Radio112769.this.audioService.isPaused()) {
					continue;
				    }

				    playState = CacheItem.CacheState.PAUSED;
				}

				Radio112769.this.audioCacheService.setItemStatus(url, playState);
				changed = true;
			    }
			}
		    }
		} else {
		    // Without a connected service only the downloaded flags and DOWNLOADED states are
		    // reconciled, with the same rules as above.
		    int trackCount = Radio112769.this.playlist.size();

		    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
			AudioItem playlistItem = Radio112769.this.playlist.getItem(i);
			if(playlistItem != null) {
			    url = playlistItem.uri;
			    if(Radio112769.this.audioCacheService.hasEntry(url)) {
				CacheItem cacheItem = Radio112769.this.audioCacheService.getCacheItem(url);
				if(cacheItem.downloaded) {
				    if(keepCachedAudioFiles && Radio112769.this.isCachedFile(cacheItem.fileName)) {
					continue;
				    }

				    Radio112769.this.audioCacheService.setItemFlag(url, false);
				} else {
				    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
					continue;
				    }

				    if(keepCachedAudioFiles && Radio112769.this.isCachedFile(cacheItem.fileName)) {
					Radio112769.this.audioCacheService.setItemFlag(url, true);
				    } else {
					Radio112769.this.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				    }
				}

				changed = true;
			    }
			}
		    }
		}
	    }

	    return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Boolean changed) {
	    // Rows are redrawn only when something changed and the task was not cancelled.
	    if(!this.isCancelled() && changed.booleanValue() && Radio112769.this.recyclerView != null) {
		RecyclerView.Adapter adapter = Radio112769.this.recyclerView.getAdapter();
		if(adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }

	}
    }

    /**
     * Stores the service, refreshes the controls, and makes both sides share one list: the
     * service's list replaces the local one when it is the same list, and an empty service is
     * given the local list. Any pending autoplay is then applied once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
	    Radio112769.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
	    Radio112769.this.serviceBound = true;
	    Radio112769.this.updatePlaybackUi();
	    if(Radio112769.this.audioService != null && Radio112769.this.isPlayingThisPlaylist() && Radio112769.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		Radio112769.this.startBlinking();
	    }

	    if(Radio112769.this.playlist != null && Radio112769.this.audioService != null) {
		Playlist servicePlaylist = Radio112769.this.audioService.getPlaylist();
		if(servicePlaylist != null && servicePlaylist.size() != 0) {
		    if(Radio112769.this.playlist.isSamePlaylist(servicePlaylist)) {
			Radio112769.this.playlist = servicePlaylist;
			Radio112769.this.audioService.playerType = 3;
			Radio112769.this.audioService.setAutoPlay(false);
			AudioListAdapter listAdapter = (AudioListAdapter)Radio112769.this.recyclerView.getAdapter();
			if(listAdapter != null) {
			    listAdapter.setPlaylist(servicePlaylist);
			}
		    }
		} else {
		    Radio112769.this.audioService.setPlaylist(Radio112769.this.playlist);
		    Radio112769.this.audioService.playerType = 3;
		    Radio112769.this.audioService.setAutoPlay(false);
		}

		// Same rule as updatePlaylistView: stopped, or paused on another list.
		boolean canAutoPlay = Radio112769.this.audioService.isStopped() || Radio112769.this.audioService.isPaused() && !Radio112769.this.playlist.isSamePlaylist(Radio112769.this.audioService.getPlaylist());
		if(Radio112769.this.autoPlayTrack >= 0) {
		    if(canAutoPlay) {
			Radio112769.this.playTrack(Radio112769.this.autoPlayTrack);
		    }
		    Radio112769.this.autoPlayTrack = -1;
		    Radio112769.this.autoPlayOnStart = false;
		} else if(Radio112769.this.autoPlayOnStart) {
		    if(canAutoPlay) {
			Radio112769.this.playTrack(0);
		    }
		    Radio112769.this.autoPlayOnStart = false;
		}
	    }

	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	    Radio112769.this.serviceBound = false;
	}
    };

    /**
     * On connecting, the cache service is switched to the shared cache file and the per-screen
     * file is merged into it and deleted.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
	    Radio112769.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	    Radio112769.this.audioCacheBound = true;
	    Radio112769.this.audioCacheService.switchToFile("audio_cache.dat");
	    Radio112769.this.audioCacheService.mergeAndDelete("Radio112769_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	    Radio112769.this.audioCacheBound = false;
	    // The pending loader is dropped when the cache service goes away.
	    Radio112769.this.pendingLoader = null;
	}
    };

    /**
     * Receives the playlist manager's results. A loaded or expanded list is taken from the shared
     * slot, given the saved repeat and shuffle modes, synced with the service and shown; a missing
     * saved list triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	public PlaylistManagerReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    boolean shouldAssign;
	    Playlist.RepeatMode repeatMode;
	    Playlist.ShuffleMode shuffleMode;
	    Playlist sharedPlaylist;
	    if("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Decided before the local playlist is replaced, so it compares the service's list with
		// the list shown until now.
		shouldAssign = Radio112769.this.audioService != null && (Radio112769.this.audioService.getPlaylist() == null || Radio112769.this.audioService.getPlaylist().isSamePlaylist(Radio112769.this.playlist));
		repeatMode = Playlist.RepeatMode.valueOf(Radio112769.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		shuffleMode = Radio112769.this.getPlaylistMode();
		sharedPlaylist = Radio112769_PlaylistManager.getSharedPlaylist();
		if(sharedPlaylist != null) {
		    Radio112769.this.playlist = sharedPlaylist;
		    Radio112769.this.playlist.repeatMode = repeatMode;
		    Radio112769.this.playlist.shuffleMode = shuffleMode;
		    Radio112769.this.syncWithServicePlaylist(Radio112769.this.playlist);
		    Radio112769.this.updatePlaylistView();
		    // A loaded list is saved again right away.
		    Radio112769.this.savePlaylist();
		    if(shouldAssign) {
			Radio112769.this.audioService.setPlaylist(Radio112769.this.playlist);
			Radio112769.this.audioService.playerType = 3;
		    }

		    Radio112769.this.updatePlaybackUi();
		    if(Radio112769.this.audioService != null && Radio112769.this.isPlayingThisPlaylist() && Radio112769.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			Radio112769.this.startBlinking();
		    }
		}
	    } else if("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		Radio112769.this.expandPlaylist();
	    } else if("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		shouldAssign = Radio112769.this.audioService != null && (Radio112769.this.audioService.getPlaylist() == null || Radio112769.this.audioService.getPlaylist().isSamePlaylist(Radio112769.this.playlist));
		repeatMode = Playlist.RepeatMode.valueOf(Radio112769.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		shuffleMode = Radio112769.this.getPlaylistMode();
		sharedPlaylist = Radio112769_PlaylistManager.getSharedPlaylist();
		if(sharedPlaylist != null) {
		    Radio112769.this.playlist = sharedPlaylist;
		    Radio112769.this.playlist.repeatMode = repeatMode;
		    Radio112769.this.playlist.shuffleMode = shuffleMode;
		    Radio112769.this.syncWithServicePlaylist(Radio112769.this.playlist);
		    Radio112769.this.updatePlaylistView();
		    if(shouldAssign) {
			Radio112769.this.audioService.setPlaylist(Radio112769.this.playlist);
			Radio112769.this.audioService.playerType = 3;
		    }
		}

		// Any expansion result ends the refresh spinner, even when the shared slot was empty.
		Radio112769.this.hideRefreshProgress();
	    } else if("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if("com.ixlevan.usaeasylistening.Radio112769.PlaylistManager.broadcast.ERROR".equals(action)) {
		String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
		if(status != null) {
		    // Only an expansion error needs handling here, by stopping the spinner; save and load
		    // errors are ignored.
		    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    switch(playlistStatus) {
		    case ERROR_SAVING:
		    case ERROR_LOADING:
			break;
		    case ERROR_EXPANDING:
			Radio112769.this.hideRefreshProgress();
			break;
		    default:
			break;
		    }
		}
	    }

	}
    }

    /**
     * Updates the seek bar and time from the service position and reposts itself every 1000 ms
     * while the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
	@Override
	public final void run() {
	    if(Radio112769.this.audioService != null) {
		if(Radio112769.this.seekBar != null) {
		    int seekPosition_current = Radio112769.this.audioService.getPosition();
		    String curString;
		    if(seekPosition_current != -1) {
			Radio112769.this.seekBar.setProgress(seekPosition_current);
			curString = TimeFormatter.format(seekPosition_current);
			Radio112769.this.setTimeText(curString);
		    } else {
			Radio112769.this.seekBar.setProgress(seekPosition_current);
			Radio112769.this.setTimeText("0:00");
		    }

		    if(Radio112769.this.audioService.isPlaying()) {
			Radio112769.this.seekBar.postDelayed(Radio112769.this.progressRunnable, 1000L);
		    }
		} else {
		    int seekPosition_current = Radio112769.this.audioService.getPosition();
		    if(seekPosition_current != -1) {
			String curString = TimeFormatter.format(seekPosition_current);
			Radio112769.this.setTimeText(curString);
		    } else {
			Radio112769.this.setTimeText("0:00");
		    }

		    if(Radio112769.this.audioService.isPlaying()) {
			Radio112769.this.currentTimeView.postDelayed(Radio112769.this.progressRunnable, 1000L);
		    }
		}
	    }

	}
    };

    // toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public final void run() {
	    // Each tick shows the label if the flag is set and hides it (keeping its space) otherwise,
	    // then flips the flag.
	    if(Radio112769.this.currentTimeView != null) {
		if(Radio112769.this.timeVisible) {
		    Radio112769.this.currentTimeView.setVisibility(View.VISIBLE);
		} else {
		    Radio112769.this.currentTimeView.setVisibility(View.INVISIBLE);
		}

		Radio112769.this.timeVisible = !Radio112769.this.timeVisible;
	    }

	}
    });

    static {
	// Runs once when the class loads.
	helper = new AndromoActivity.ParentChecker();
	defaultFlag = true;
    }

    /**
     * -1 is the "unset" value for the art id, the permission request and the autoplay track;
     * sharing is on and the ringtone, notification and alarm entries are off by default.
     */
    public Radio112769() {
	this.defaultArtId = -1;
	this.permissionRequestCode = -1;
	this.permissionTrackIndex = -1;
	this.playerType = PlayerType.STREAM;
	this.toast = null;
	this.toolbarTextColor = -536870913;
	this.toolbarTextColorAlt = -536870913;
	this.serviceBound = false;
	this.serviceBinding = false;
	this.ringtoneEnabled = false;
	this.notificationSoundEnabled = false;
	this.alarmSoundEnabled = false;
	this.shareEnabled = true;
	this.shareVisible = true;
	this.timeVisible = false;
	this.handler = new Handler();
	this.displayRotation = -1;
	this.autoPlayTrack = -1;
    }

    /**
     * Clears the fetch task and its item without touching the dialogs.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackInfoItem = null; }
    /**
     * Only resets the saved scroll position to 0.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
