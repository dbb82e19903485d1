/*
 * Drives a radio playlist screen. It lists the tracks of one playlist in a RecyclerView, binds to
 * AudioService, turns button, row and menu actions into intents for that service, and updates its
 * controls from the service's local broadcasts. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Radio112740_PlaylistManager, whose answers arrive
 * through PlaylistManagerReceiver and can replace the playlist field. onStart binds the service
 * and registers three receivers, and onStop unbinds and unregisters them. Track info runs from the
 * context menu through progress dialog 3 and a background task to dialog 2.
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
 * The activity passes itself as both the row click listener and the context menu listener when
 * refreshPlaylistAdapter creates the AudioListAdapter. Row clicks therefore arrive in onItemClick,
 * and menu building arrives in onCreateItemContextMenu. The activity also receives its own play,
 * pause and stop button clicks in onClick.
 */
public class Radio112740 extends AndromoActivity implements View.OnClickListener,
                                                                 AudioListAdapter.ItemClickListener,
                                                                 AudioListAdapter.ContextMenuListener {
   private static boolean defaultAllowed = true;
   /**
    * Shared by every instance of the activity. Its only use is in isParentReachable, which asks it
    * about this activity with the string "material".
    */
   private static AndromoActivity.ParentChecker aboutHelper = new AndromoActivity.ParentChecker();
   /**
    * Set only from onToolbarSwatchReady when the swatch is not -1. It is then used as the
    * background colour of the music_controls layout.
    */
   private int swatchColor;
   /**
    * Holds the last text passed to setTitleText, even when no title view was found. It is saved as
    * "StatusText" so onCreate can restore it. The receivers compare it with the no_track string to
    * decide whether to blank the title.
    */
   private String statusText;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * Taken from the binder in onServiceConnected and set back to null in onDestroy. It stays null
    * until the first bind completes, so each caller here checks it or goes through
    * isPlaybackActive.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Cancelled and dropped in onStop, so a running cache pass ends with the visible lifetime of
    * the activity.
    */
   private CacheSyncTask cacheSyncTask;
   private boolean audioCacheBound;
   /**
    * Filled by audioCacheConnection. While it is null, the download and delete menu actions fall
    * back to starting AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Chooses how the playlist is obtained. When true, it is loaded, expanded and saved through the
    * playlist manager service. When false, onCreate builds it directly from the resource arrays.
    * It is saved and restored across recreation.
    */
   private boolean playlistIsExpandable;
   /**
    * Set true only on a fresh launch that did not come from a notification. refreshPlaylistAdapter
    * or onServiceConnected, whichever reaches it first with a bound service, may play track 0 and
    * then clear it, so auto-play happens at most once.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show refresh progress made while refreshMenuItem did not exist yet.
    * onCreateOptionsMenu replays the request once the item is found, and it is saved across
    * recreation.
    */
   private boolean progressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the playlist
    * is expandable.
    */
   private boolean needRefreshAction;
   /**
    * The playlist the list shows. onServiceConnected can swap it for the service's own instance,
    * and the playlist manager broadcasts can swap it for a newly loaded one.
    */
   private Playlist playlist;
   private PlaylistLoader playlistLoadTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and the share actions
    * pass it to StationNames.getName for their fallback text.
    */
   int accentColor = -1;
   /**
    * The pending ringtone request: 1, 2 or 3, as handed to requestRingtonePermission. It doubles
    * as the storage permission request code. -1 means nothing is pending.
    */
   private int permissionRequestCode = -1;
   /**
    * Holds the track index of the pending ringtone request, not a type. It is paired with
    * permissionRequestCode, and -1 means nothing is pending.
    */
   private int permissionRequestType = -1;
   /**
    * Reassigned from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is created lazily by showToast and then reused, so each new message replaces the
    * text of the same toast.
    */
   private Toast toast = null;
   private int toolbarColor = -536870913;
   private int toolbarTextColor = -536870913;

   /**
    * True from onServiceConnected until onServiceDisconnected or onStop.
    */
   private boolean serviceBound = false;
   /**
    * Set just before bindService is called. It stops onStart and playTrack from binding twice
    * while the connection is still pending, and it lets onStop unbind even when onServiceConnected
    * has not arrived yet.
    */
   private boolean serviceBindRequested = false;
   /**
    * These flags gate which context menu entries onCreateItemContextMenu adds and which of them
    * onContextItemSelected acts on. Ringtone, notification and alarm start off, and share starts
    * on.
    */
   private boolean allowRingtone = false;
   private boolean allowNotificationSound = false;
   private boolean allowAlarmSound = false;
   private boolean allowShare = true;   // allowed by default
   private boolean showShareAction = true;  // action always shown by default
   /**
    * Flipped on each tick of progressBlinker to alternate the time view between visible and
    * invisible.
    */
   private boolean progressBlinkOn = false;
   /**
    * Created with the activity. Task callbacks post their dialog and field updates through it, so
    * showDialog and removeDialog run on the handler's thread.
    */
   private final Handler handler = new Handler();

   /**
    * Read from the default display at the end of onCreate.
    */
   private int rotation = -1;	// saved screen orientation

   /* Some track info-related layout elements */
   private View trackInfoView;
   /**
    * True while dialog 2 should be showing. It is cleared by the dialog's OK button or by
    * cancelling it, and it is saved so the dialog state survives recreation.
    */
   boolean showingTrackInfo;
   /**
    * The description scroll offset of dialog 2. onSaveInstanceState reads it from the live view,
    * and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
    * parcelable, and onCreate treats a restored non-null value as track info in progress.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * The running info task, kept so that cancelling dialog 3 or onDestroy can cancel it. Callbacks
    * set it back to null when they finish.
    */
   TrackInfoTask trackInfoTask;
   /* End track info-related layout elements */

   volatile String lastBadHtml;

   // Playlist index to play once the audio service is bound and the playlist is present
   private int autoPlayTrackIndex = -1;

   /**
    * Builds the share text for an item. A title with metadata gives "Song (Artist, Album, Year)",
    * listing only the fields that are present, so title "Song" and year "1999" give "Song (1999)".
    * A URL item gets " " plus its uri appended. With no title, the uri alone is used. A non-empty
    * result passes through the listening_to format.
    */
   private String getListeningToText(AudioItem item) {
      // Stays empty for a null item, or for an item with neither title nor uri. The function then
      // returns "", and both share paths replace that with the station name text.
      String listeningToText = "";
      if (item != null) {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               listeningToText = trackTitle + " (";
               if (hasArtist) {
                  listeningToText += trackArtist;
                  if (hasAlbum) {
                     listeningToText += ", " + trackAlbum;
                  }
                  if (hasYear) {
                     listeningToText += ", " + trackYear;
                  }
               } else if (hasAlbum) {
                  listeningToText += trackAlbum;
                  if (hasYear) {
                     listeningToText += ", " + trackYear;
                  }
               } else if (hasYear) {
                  listeningToText += trackYear;
               }
               listeningToText += ")";
            } else {
               listeningToText = trackTitle;
            }
            if (item.isRemote()) {
               if (listeningToText.length() > 0) {
                  listeningToText += " ";
               }
               listeningToText += item.uri;
            }
         } else {
            // This branch is taken for a missing or empty title. Here the uri is the whole text
            // and is not appended a second time.
            String trackUri = item.uri;
            if (trackUri != null && trackUri.length() > 0) {
               listeningToText = item.uri;
            }
         }
      }
      return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
   }

   /**
    * Clears the task and pending item at once, then posts the dialog work to the handler. The
    * posted code closes progress dialog 3, fills the trackInfo fields that onPrepareDialog reads,
    * and shows dialog 2. Artist, album and year are always empty strings here, so onPrepareDialog
    * hides those rows.
    */
   void showTrackInfo(final AudioItem nextItem, final ListenerStats stats) {
      trackInfoTask = null;
      gettingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               String trackAlbum = "";
               String trackArtist = "";
               String trackYear = "";
               String listenerInfo = "";
               String trackTitle;
               removeDialog(3);
               // A reference comparison with ListenerStats.empty(). The shared empty instance is
               // treated the same as null, so no listener block is built.
               if (stats != null && stats != ListenerStats.empty()) {
                  String eol = System.getProperty("line.separator");
                  if (stats.getSongTitle().length() > 0) {
                     // With a stream song title, the title becomes the item title, two line
                     // separators, then the song title. For example, "Station", a blank line, then
                     // "Song".
                     trackTitle = nextItem.title + eol + eol + stats.getSongTitle();
                  } else {
                     trackTitle = nextItem.title;
                  }
                  // A non-zero status selects the online string, and zero selects the offline
                  // string. The four listener lines follow, each ending with the line separator
                  // except the last, which is the bitrate.
                  String serverOnline = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  listenerInfo = serverOnline + eol;
                  listenerInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                  listenerInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                  listenerInfo += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                  listenerInfo += getString(R.string.metadata_bitrate, stats.bitrate);
               } else {
                  trackTitle = nextItem.title;
               }
               trackInfoTitle = trackTitle;
               trackInfoShoutcast = listenerInfo;
               trackInfoArtist = trackArtist;
               trackInfoAlbum = trackAlbum;
               trackInfoYear = trackYear;
               trackInfoDescription = nextItem.description;
               // New info always opens at the top of the description rather than at a stale
               // offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               Radio112740.this.isNewHtml(nextItem.uri);
            }
         });
      }
   }

   /**
    * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to skip a
    * second stats fetch for a stream whose last fetch returned empty stats, and shows the dialog
    * without stats instead.
    */
   private boolean isNewHtml(String htmlDocument) {
      return htmlDocument != null && !htmlDocument.equals(lastBadHtml);
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument:
    * BUTTON_POSITIVE versus anything else. Back or an outside touch goes to the cancel listener
    * instead, so callers must reset their state in both.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener).create().show();
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause is shown only when the service is playing this same playlist. Otherwise play is
      // shown. Exactly one of the two buttons is visible.
      boolean playing = isPlaying && isPlaybackActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Writes the mode to both the local and the service playlist, which may be the same object
    * after onServiceConnected. It is stored under "PLAYLIST_MODE", which getPlaylistMode reads
    * before any playlist. commit writes synchronously. A null or empty message, as the options
    * menu passes, shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      final SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Maps the three RingtoneManager type constants to their label strings. Any other value throws
    * IllegalArgumentException, so callers must pass one of the three.
    */
   private String getRingtoneTypeName(int type) {
      String ringtoneType;

      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneType = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneType = getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneType = getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return ringtoneType;
   }

   /**
    * Unlike the shuffle mode, the service copy is changed through its setRepeatMode method. The
    * local copy is set directly, and the value is stored under "REPEAT_MODE", which
    * getSavedRepeatMode reads first.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      final SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The type, 1 for ringtone, 2 for notification or 3 for alarm, is also used as the permission
    * request code. onRequestPermissionsResult can therefore map the same numbers back, with the
    * track index parked in permissionRequestType. When storage is already granted, the ringtone is
    * set at once and the pending pair is cleared.
    */
   private void requestRingtonePermission(int type, int trackIndex) {
      permissionRequestCode = type;
      permissionRequestType = trackIndex;

      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A rationale is shown first when the platform asks for one. Only OK goes on to the
            // system request. Cancel, back or an outside touch clear the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio112740.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                           break;
                        default:
                           permissionRequestCode = -1;
                           permissionRequestType = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     permissionRequestType = -1;
                  }
               }
            );
         } else {
            // With no rationale needed, the system prompt is shown directly, and the answer
            // arrives in onRequestPermissionsResult under the same type code.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         int ringtoneType = 0;
         // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type
         // sets nothing, but the pending request is still cleared below.
         switch (type) {
            case 1:
               ringtoneType = RingtoneManager.TYPE_RINGTONE;
               setRingtone(trackIndex, ringtoneType);
               break;
            case 2:
               ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
               setRingtone(trackIndex, ringtoneType);
               break;
            case 3:
               ringtoneType = RingtoneManager.TYPE_ALARM;
               setRingtone(trackIndex, ringtoneType);
               break;
         }
         permissionRequestCode = -1;
         permissionRequestType = -1;
      }
   }

   /**
    * Asks the playlist manager service to load "Radio112740_playlist.json", passing the age limit
    * as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
    * receiver falls back to expandPlaylist on the second one.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.action.LOAD",
              null, this, Radio112740_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112740_playlist.json");
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * A separate preferences file for the shuffle and repeat modes. It differs from getPreferences,
    * which savePlaylistState and refreshPlaylistAdapter use for the list position.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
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
    * Lookup order is the stored "REPEAT_MODE", then the playlist's mode, then OFF. valueOf throws
    * IllegalArgumentException if the stored name matches no constant.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode mode = null;
      final SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE", null);
         if (modeName != null) {
            mode = Playlist.RepeatMode.valueOf(modeName);
         }
      }
      if (mode == null && playlist != null) {
         mode = playlist.repeatMode;
      }
      return mode != null ? mode : Playlist.RepeatMode.OFF;
   }

   /**
    * Lookup order is the stored "PLAYLIST_MODE", then the local playlist, then the service, then
    * SEQUENTIAL. A null from the service's getShuffleMode is returned as is.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      final SharedPreferences prefs = getAudioPreferences();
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

   /**
    * Stores the request like requestRingtonePermission does, then offers the system screen for
    * changing system settings for this package. The screen's result comes back to onActivityResult
    * under code 50, which resumes with requestRingtonePermission if the right was granted.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
      permissionRequestCode = ringtoneType;
      permissionRequestType = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     permissionRequestCode = -1;
                     permissionRequestType = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               permissionRequestType = -1;
            }
         }
      );
   }

   /**
    * The row index is used both as the playlist index and as the adapter position, so the two must
    * line up. recyclerView must already exist. The service receives this playlist and a play
    * intent carrying TRACK_INDEX. Without a service, only the local current index moves.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
         startService(intent);
         // force re-display of now playing info
         trackTitleView = null;
         // If no bind is active yet, the same play intent is used to bind. onServiceConnected then
         // refreshes the now-playing UI, which this branch otherwise does at once.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshNowPlayingUi();
         }
      }
   }

   /**
    * Records the text in statusText even when no title view is found, so it can still be saved and
    * compared later.
    */
   private void setTitleText(String titleText) {
      statusText = titleText;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(titleText);
      }
   }

   private void setTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Checks in order: external storage is mounted, a playlist exists, the index is valid, and the
    * item is not a live stream. Each failure shows its own toast. The ringtone type also requires
    * isNonPhoneDevice() to be true, while notification and alarm types skip that check.
    * SetRingtoneService receives the item, folder and type.
    */
   private void setRingtone(int index, int ringtoneType) {
      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         Playlist playlist = this.playlist;
         if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (isNonPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(setRingtoneIntent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onItemClick(int index) {
      // Negative positions are ignored. Any other index plays that row at once.
      if (index < 0) {
         return;
      }
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio112740_activity_title);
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
      // The list of possible parent activities is read from the string array resource
      // activity_000_classes.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return aboutHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches on the clicked view id. Play, pause and stop need a bound service and do nothing
    * without one. Previous and next go to the service only while it plays this playlist. Otherwise
    * they move the local current index and redraw the rows.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Play resumes at the playlist's current index, or at 0 when there is no playlist.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         if (isPlaybackActive()) {
            final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
         if (isPlaybackActive()) {
            final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
         // Toggles between the two shuffle modes, starting from the saved mode rather than the
         // playlist's own.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getSavedRepeatMode();
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a saved OFF becomes
         // ONE_TRACK with the "repeating current song" toast.
         switch (mode) {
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

   /**
    * The menu item id carries the track index and the group id selects the action, matching how
    * onCreateItemContextMenu adds entries. An id of -1 and unknown groups go to the superclass.
    * Every handled group returns true, even when its guards let nothing happen.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
         case 1:
            // Groups 1 to 3 first need the right to change system settings, then the storage
            // permission. Each step stores the kind and track index so it can resume after the
            // system answers.
            if (allowRingtone) {
               if (canWriteSettings()) {
                  requestRingtonePermission(1, trackIndex);
               } else {
                  requestWriteSettingsPermission(1, trackIndex);
               }
            }
            break;
         case 2:
            if (allowNotificationSound) {
               if (canWriteSettings()) {
                  requestRingtonePermission(2, trackIndex);
               } else {
                  requestWriteSettingsPermission(2, trackIndex);
               }
            }
            break;
         case 3:
            if (allowAlarmSound) {
               if (canWriteSettings()) {
                  requestRingtonePermission(3, trackIndex);
               } else {
                  requestWriteSettingsPermission(3, trackIndex);
               }
            }
            break;
         // Uses the item's listening-to text. If that is empty, it uses the station name built
         // from accentColor. The text is sent as plain text through a chooser-free ACTION_SEND.
         case 4: {   // Share with... (song name, artist, album, year)
            if (allowShare) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem nextItem = playlist.getItem(trackIndex);
                  if (nextItem != null) {
                     String listeningToText = getListeningToText(nextItem);
                     if (listeningToText.length() == 0) {
                        listeningToText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
         }
         // Only records the item and opens progress dialog 3. The fetch itself starts in
         // onPrepareDialog, which reads gettingTrackInfoItem.
         case 6: {   // Track info
            if (playlist != null) {
               final AudioItem nextItem = playlist.getItem(trackIndex);
               if (nextItem != null) {
                  nextItem.type.isLiveStream();
                  gettingTrackInfoItem = nextItem;
                  showDialog(3);
               }
            }
            break;
         }
         // Download then play. It applies only to downloadable, non-live items. A PLAY intent for
         // this track is wrapped in a PendingIntent and handed to the cache service with the
         // download, together with a second PendingIntent that reloads the playlist.
         case 11: {
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                  // Two separate request codes keep the autoplay PendingIntent and the playlist
                  // load PendingIntent apart from each other.
                  final int requestCode = RequestCodes.next();
                  Playlist playlist = this.playlist;
                  String trackTitle = item2.title;
                  final Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this,
                     AudioService.class);
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                  if (playlist != null) {
                     intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", playlist.id);
                  }
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                         Radio112740_PlaylistManager.getPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     intent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", trackTitle);
                  }
                  final Intent loadIntent = Radio112740_PlaylistManager.createLoadIntent(this,
                     "Radio112740_playlist.json");
                  int requestCode2 = RequestCodes.next();
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode2,
                     loadIntent, 0);
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  // Without a PendingIntent there is nothing to hand to the cache service, so the
                  // action ends with an error toast.
                  if (autoplayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  if (audioCacheService != null) {
                     audioCacheService.download(item2.uri, false, true, autoplayIntent);
                  } else {
                     final Intent downloadIntent = new Intent(
                        "com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         // Download only, with the same downloadable, non-live check but no autoplay intent.
         case 12: {
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(item2.uri);
                  } else {
                     final Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }
         case 13: {
            if (playlist != null && audioCacheService != null) {
               AudioItem nextItem = playlist.getItem(trackIndex);
               if (nextItem != null) {
                  audioCacheService.cancelDownload(nextItem.uri);
               }
            }
            break;
         }
         case 14:
         case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when the service holds this playlist and the chosen row is its
         // current track. Otherwise the entry does nothing.
         case 16:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         // Resets the saved play position of the track to 0. If the track is the service's current
         // one, playback is stopped first. The rows are redrawn only when something was changed.
         case 18: {
            if (audioService != null && playlist != null) {
               boolean needDatasetChanged = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                  }
                  needDatasetChanged = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                  needDatasetChanged = true;
               }
               if (needDatasetChanged) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         case 19: {
            if (playlist != null) {
               AudioItem nextItem = playlist.getItem(trackIndex);
               if (nextItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteFromCache(nextItem.uri);
                  } else {
                     final Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", nextItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Order matters here. The controls stub is inflated before the buttons are looked up, and
    * recyclerView and layoutManager are set before any refreshPlaylistAdapter call. Saved state is
    * restored next. The playlist is then built or requested, unless the manager is already busy
    * loading or expanding, in which case its broadcast will deliver it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio112740_activity_title);
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         final View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      int accentColorTmp = -1;
      // -1 is the unset marker for accentColor, replaced here by the station default.
      if (this.accentColor == accentColorTmp) {
         this.accentColor = StationNames.getDefaultId(this);
      }

      // This local flag also becomes true when a track info fetch was in progress before
      // recreation, so the playlist load below can pick the zero age limit.
      boolean showingTrackInfo = false;
      boolean fromNotification = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfoItem != null) {
            showingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTitleText(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      final Intent launchIntent = getIntent();
      if (launchIntent != null) {
         // The auto-play track is taken only on a fresh launch. After recreation it stays -1, so a
         // rotation does not restart playback.
         autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = (savedInstanceState == null) && !fromNotification;
      // The manager is asked to load only when it is idle. The expandable case loads with an age
      // limit of 0 while track info is showing or being fetched, and 86400000 otherwise. The fixed
      // case builds the playlist here and shows it straight away.
      if (!Radio112740_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112740_track_types, R.array.Radio112740_track_files);
         if (playlistIsExpandable) {
            needRefreshAction = true;
            loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio112740/radio_playlist_485542_504518_112740";
            Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio112740_track_files,
               R.array.Radio112740_track_titles, R.array.Radio112740_track_descriptions,
               R.array.Radio112740_track_types);
            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            trackExpander.shuffleMode = getPlaylistMode();
            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
            refreshPlaylistAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112740_track_types, R.array.Radio112740_track_files);
            needRefreshAction = playlistIsExpandable;
         }
         // While the manager is still expanding, refresh progress is requested. It is applied once
         // the options menu exists.
         if (Radio112740_PlaylistManager.isExpanding(this)) {
            updateRefreshMenuItem();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      final LinearLayout bannerView = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, bannerView);

      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 makes applyToolbarTheme take its colour from the toolbar theme, since no swatch colour
      // is known yet.
      applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 is track info and dialog 3 is the progress spinner. Dialog 2 keeps its inflated view
    * in trackInfoView for onPrepareDialog and onSaveInstanceState. Either way of closing it clears
    * showingTrackInfo, so it is not reshown after recreation.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
            break;
         case 3:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the spinner cancels the running fetch. removeDialog then discards the
            // dialog, so the next request builds and prepares it anew.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progress;
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      MenuItem shareItem;
      // Share is forced into the toolbar with its icon when showShareAction is set, and otherwise
      // removed from the menu.
      if (showShareAction) {
         shareItem = menu.findItem(R.id.share);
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
      // refreshMenuItem is kept only when the refresh action is wanted. A pending progress request
      // is replayed here because the item did not exist when it was made.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            updateRefreshMenuItem();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the banner into the same contentAdLayout that onCreate used.
      final LinearLayout bannerView = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, bannerView);
   }

   @Override
   protected void onDestroy() {
      // Cancels any info fetch and drops the service reference. Unbinding has already happened in
      // onStop.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      Playlist.ShuffleMode mode;
      boolean handled;
      switch (item.getItemId()) {
         // Refresh stores the list position and state, then starts a fresh expansion with progress
         // shown.
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         // Shows the no_current_track toast in every case.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.share: {
            String listeningToText = "";
            String trackTitle;
            // Prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the uri for a remote current item. Without a service track, it uses the
            // local current item's listening-to text. Empty text becomes the station name text.
            if (audioService != null && audioService.hasTrack()) {
               String titleText = audioService.getNowPlayingText();
               if (titleText != null && titleText.length() > 0 &&
                  !titleText.equals(getString(R.string.no_track))) {
                  listeningToText = getString(R.string.listening_to, titleText);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.isRemote()) {
                  if (listeningToText.length() > 0) {
                     listeningToText += " ";
                  }
                  listeningToText += item2.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  listeningToText = getListeningToText(playlist.getCurrentItem());
               }
            }
            trackTitle = listeningToText;
            final String shareableTitle;
            if (trackTitle.length() == 0) {
               shareableTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            } else {
               shareableTitle = trackTitle;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareableTitle);
            startActivity(intent);
            handled = true;
            break;
         }
         // The shuffle entries change the mode without a toast but report unhandled, so they still
         // reach the superclass.
         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            handled = false;
            break;
         // The repeat entries need a playlist. Without one they are left to the superclass.
         case R.id.repeat_mode_single:
            if (playlist != null) {
               Playlist.RepeatMode mode2 = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode2, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               Playlist.RepeatMode mode2 = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode2, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               Playlist.RepeatMode mode2 = Playlist.RepeatMode.OFF;
               setRepeatMode(mode2, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         default:
            handled = false;
            break;
      }
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the list position and playlist state every time the activity leaves the foreground.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:
            // Fills dialog 2 from the trackInfo fields. Each section, made of heading, divider
            // line and text, is shown only when its text is non-empty and hidden otherwise. An
            // empty title shows the track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
               final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                     trackInfoTitle : getString(R.string.track_has_no_title));
               }
               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               final View albumLine = trackInfoView.findViewById(R.id.album_line);
               final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               final View yearLine = trackInfoView.findViewById(R.id.year_line);
               final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
               final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out. Run directly, it could clamp against the old content height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3:
            // Starts the fetch for the item stored by the context menu or restored in onCreate.
            // Without an item, the spinner is removed on the next handler turn.
            final AudioItem nextItem = gettingTrackInfoItem;
            if (nextItem != null) {
               if (nextItem.type.isLiveStream()) {
                  String nextListenerUrl = nextItem.uri;
                  // Live streams fetch listener stats, unless this uri last returned empty stats.
                  // In that case the dialog opens at once with empty stats.
                  if (isNewHtml(nextListenerUrl)) {
                     gettingTrackInfoItem = nextItem;
                     ListenerStatsTask.LoadCallback trackInfoTaskCallback2 = new ListenerStatsTask.LoadCallback() {
                        public void onCancelled() {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 trackInfoTask = null;
                                 gettingTrackInfoItem = null;
                                 removeDialog(3);
                              }
                           });
                        }

                        @Override
                        public void onLoaded(final ListenerStats listenerStats) {
                           // Empty stats mark this uri in lastBadHtml, so the next request for it
                           // skips the fetch.
                           if (listenerStats == ListenerStats.empty()) {
                              lastBadHtml = nextListenerUrl;
                           }
                           trackInfoTask = null;
                           gettingTrackInfoItem = null;
                           showTrackInfo(nextItem, listenerStats);
                        }
                     };
                     ListenerStatsTask streamInfoTask2 = new ListenerStatsTask(trackInfoTaskCallback2);
                     // Stored so cancelling the spinner or onDestroy can cancel it.
                     trackInfoTask = streamInfoTask2;
                     streamInfoTask2.execute(new String[] {nextListenerUrl});
                  } else {
                     showTrackInfo(nextItem, ListenerStats.empty());
                  }
               } else {
                  gettingTrackInfoItem = nextItem;
                  TrackInfoCallback trackInfoTaskCallback = new TrackInfoCallback() {
                     public void onCancelled() {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              trackInfoTask = null;
                              gettingTrackInfoItem = null;
                              removeDialog(3);
                           }
                        });
                     }

                     @Override
                     public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        showTrackInfo(nextItem, null);
                     }
                  };
                  // Assets are read through a file descriptor from the app's assets. Other items
                  // go to StreamInfoTask with their uri.
                  if (nextItem.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
                     trackInfoTask = assetInfoTask;
                     try {
                        String trackFilename = nextItem.uri;
                        // A missing playlist counts as no folder. For example, a folder "audio" and
                        // a uri "a.mp3" open the asset "audio/a.mp3". A null or empty folder opens
                        // the uri as it is.
                        String trackFolder = playlist != null ? playlist.folder : null;
                        String trackFilepath;
                        if (trackFolder != null && !"".equals(trackFolder)) {
                           trackFilepath = trackFolder + "/" + trackFilename;
                        } else {
                           trackFilepath = trackFilename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackFilepath)});
                     } catch (final IOException e) {
                        // A missing or unreadable asset clears the fetch state and removes the
                        // spinner, so no info dialog opens.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  } else {
                     StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskCallback);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] {nextItem.uri});
                  }
               }
            } else {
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
         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the ringtone kinds set by requestRingtonePermission. The track index
    * comes from permissionRequestType. A denial or an empty result sets nothing, and the pending
    * pair is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[],
                                          int[] grantResults) {
      int ringtoneType = 0;
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = RingtoneManager.TYPE_RINGTONE;
               setRingtone(permissionRequestType, ringtoneType);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
               setRingtone(permissionRequestType, ringtoneType);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = RingtoneManager.TYPE_ALARM;
               setRingtone(permissionRequestType, ringtoneType);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionRequestType = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Applies only to expandable playlists. An EXPANDED status from the manager triggers a new
      // expansion, and SAVED reloads from the file with the same age limit that onCreate uses.
      if (playlistIsExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio112740_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
      // Marks a configuration-change recreation. onPause clears the mark again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the same keys that onCreate reads back. The "LastBad7Html" key must match on both
    * sides. The scroll offset is read from the live dialog view only while track info is showing.
    * Otherwise the last stored offset is kept.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (gettingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Expands the refresh item's action view when the item exists. Otherwise it leaves
    * progressPending set for onCreateOptionsMenu to replay.
    */
   private void updateRefreshMenuItem() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * True only when the service is bound and holds the same playlist as this screen. Most
    * service-driven UI updates and the previous and next routing depend on it.
    */
   private boolean isPlaybackActive() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * The title is set only when trackTitleView is null, which holds after playTrack or onStop
    * cleared it or before the first lookup. A position of -1 shows "0:00". While playing,
    * progressUpdater is scheduled one second later on the time view.
    */
   private void refreshNowPlayingUi() {
      if (audioService != null && isPlaybackActive()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentTimeText;
            if (position != -1) {
               currentTimeText = TimeFormatter.format(position);
            } else {
               currentTimeText = "0:00";
            }
            setTimeText(currentTimeText);
            if (audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE intent
    * starts. The intent itself carries only the file name.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.action.SAVE", null, this,
         Radio112740_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112740_playlist.json");
      Radio112740_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1).
    * refreshPlaylistAdapter scrolls back to it. The player state name and current track index are
    * stored only when a playlist exists.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  int trackIndex = playlist.getCurrentIndex();
                  editor.putInt("currentTrack", trackIndex);
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Hands the manager an empty playlist shell with path, modes and owner, plus the resource ids
    * of the four track arrays. The manager answers with PLAYLIST_EXPANDED or an ERROR carrying
    * ERROR_EXPANDING, and both answers hide the progress shown at the end here.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio112740_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio112740/radio_playlist_485542_504518_112740";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio112740_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112740_track_files);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112740_track_titles);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112740_track_descriptions);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112740_track_types);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112740_playlist.json");
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenuItem();
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls to
    * the saved position. Auto-play follows, but only with a bound service. An explicit index wins
    * over the pending track 0.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112740));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }
      if (playlist != null) {
         if (audioService != null) {
            boolean shouldPlay = false;
            if (autoPlayTrackIndex >= 0) {
               shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
               // This reads as isStopped() || (isPaused() && !shouldPlay). A stopped service, or
               // one paused on another playlist, is started. One paused on this playlist is left
               // alone, yet the auto-play flags are still cleared.
               if (audioService.isStopped() || audioService.isPaused() && !shouldPlay) {
                  playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;   // reset
               autoPlayPending = false;
            } else if (autoPlayPending) {
               shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && !shouldPlay) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }
   }

   /* Copies the current track and play state from the audio service's playlist to the loaded one and hands
    * the loaded playlist to the service. */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // Skipped when the service already holds the activity's own playlist object. If the
            // service holds an unrelated playlist, the method returns before handing anything
            // over.
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only when it points at the item the service is
               // actually playing. Otherwise that item is searched for in the loaded list, first
               // as the same item and then by uri. It ends as -1 when nothing is found, and an
               // invalid index is not applied.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = loadedPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }
            loadedPlaylist.playerState = audioService.getPlaybackState();   // restore playlist state
         }
         // Reached also when the service has no playlist at all, so a bound service always ends up
         // holding the loaded playlist.
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Binds once per start, with a START intent for player type 3. The connection answers in
      // onServiceConnected.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         final Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this,
            AudioService.class);
         intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only when its field is null. onStop unregisters it and nulls
      // the field, so each start registers exactly one of each.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
         filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Updates the controls at once when the service reference survived from an earlier bind.
      refreshNowPlayingUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saves the expandable playlist unless the manager is already saving or expanding.
      if (playlistIsExpandable) {
         if (!Radio112740_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinds whenever a bind was requested, even if it never completed. Both flags are cleared
      // so the next onStart binds again.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      // Stopping the blinker can leave the time hidden mid-toggle, so it is made visible again.
      if (progressBlinker != null && currentTimeView != null) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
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
      // The cached views are dropped so they are looked up afresh after restart. A null
      // trackTitleView also lets refreshNowPlayingUi set the title again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
      // A swatch of -1 keeps the current control background. The text and icon colours are
      // reapplied in both cases.
      if (swatchColor != -1) {
         this.swatchColor = swatchColor;
         final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(this.swatchColor);
         }
      }
      applyToolbarTheme(titleTextColor);
   }

   /**
    * Icons are tinted with SRC_IN in toolbarColor. toolbarTextColor becomes the theme's secondary
    * colour derived from it when a toolbar theme exists, and otherwise equals toolbarColor.
    */
   private void applyToolbarTheme(int titleTextColor) {
      // -1 means: take the colour from the toolbar theme
      if (titleTextColor == -1) {
         final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.toolbarColor = titleTextColor;
      }
      this.toolbarTextColor = this.toolbarColor;
      final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
            this.toolbarColor);
      }

      final ImageView playbackIndicator = (ImageView) findViewById(R.id.play);
      if (playbackIndicator != null) {
         playbackIndicator.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
      if (pauseIndicator != null) {
         pauseIndicator.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView currentTitle = (TextView) findViewById(R.id.track_title);
      if (currentTitle != null) {
         currentTitle.setTextColor(this.toolbarColor);
      }
      final TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.toolbarColor);
      }
      final ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null) {
         stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Each entry uses the track index as its item id and an action number as its group, the scheme
    * onContextItemSelected decodes. Track info is offered only for a non-null item. The ringtone
    * entry also needs isNonPhoneDevice() to return true.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (allowRingtone && isNonPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (allowNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Returns true when there is no telephony service, or when its phone type is anything other
    * than PHONE_TYPE_NONE.
    */
   private boolean isNonPhoneDevice() {
      final TelephonyManager telephonyManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null ||
         telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Below API 23 there is no separate right to check, so the result is always true.
    */
   private boolean canWriteSettings() {
      boolean hasPermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasPermission = Settings.System.canWrite(this);
      }
      return hasPermission;
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      switch (requestCode) {
         // Code 50 is the system settings screen opened by requestWriteSettingsPermission. With
         // the right now granted and a pending request stored, the ringtone flow resumes at the
         // storage permission step. Otherwise the pending request is dropped.
         case 50:
            if (canWriteSettings()) {
               if (permissionRequestCode != -1 && permissionRequestType != -1) {
                  requestRingtonePermission(permissionRequestCode, permissionRequestType);
               }
            } else {
               permissionRequestCode = -1;
               permissionRequestType = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Handles the playlist manager's answers. Load and expand both install the manager's current
    * playlist with the saved shuffle and repeat modes, which override those from the file. They
    * sync it with the service and show it.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         String action = intent.getAction();
         boolean shouldPlay = false;
         if ("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before playlist is replaced, so it compares the service's list with the
            // playlist shown until now.
            if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               shouldPlay = true;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio112740_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               // Saves the loaded playlist right away, so the file reflects the modes and index
               // just applied.
               savePlaylist();   // create a fresh copy
               if (shouldPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshNowPlayingUi();
               // A service paused on this playlist restarts the blinking time display.
               if (audioService != null && isPlaybackActive()
                       && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
               }
            }
            return;
         }
         // When the file could not be loaded, the playlist is rebuilt by expansion instead.
         if ("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         if ("com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               shouldPlay = true;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio112740_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               if (shouldPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshProgress();
            return;
         }
         if (!"com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.ixlevan.usaeasylistening.Radio112740.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status string is parsed with valueOf, so it must name a PlaylistStatus constant.
            // Only ERROR_EXPANDING needs action here: the refresh progress is hidden.
            String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service is playing this screen's playlist. State changes
    * adjust the buttons, time, seek bar and blinking, then redraw all rows so each row's state
    * display follows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isPlaybackActive()) {
            return;
         }
         if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
            intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
            // The state name is parsed with valueOf and must match an AudioService.PlaybackState
            // constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is blanked on stop, except when it already shows the no_track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTitleText("");
                  }
                  break;
               case Playing:
                  refreshNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if (progressBlinker != null && currentTimeView != null) {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
                  break;
               default:
                  break;
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra counts as 0, which shows as the zero time.
               int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String titleText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows no_track. Non-empty text arriving while the service is
            // stopped is blanked, unless the title already reads no_track.
            if (titleText != null && titleText.length() != 0) {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  titleText = "";
               }
            } else {
               titleText = getString(R.string.no_track);
            }
            setTitleText(titleText);
         } else if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                 && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTitleText(errorText);
            }
         }
      }
   }

   /**
    * Runs one pass over the playlist in the background, matching cache entries against the files
    * on disk and against the service's current item. It returns whether any entry changed. The
    * activity field must be set before execute, because doInBackground dereferences it.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio112740 activity;

      @Override
      protected final Object doInBackground(final Object[] params) {
         boolean dataSetDirty = false;

         if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean doCaching = CacheSettings.isCacheEnabled();
            final boolean autoCaching = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem servicePlayingItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // The loop checks isCancelled on every item, so the cancel in onStop ends the pass
               // early.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem currentItem = activity.playlist.getItem(i);
                  if (currentItem != null) {
                     final String trackPath = currentItem.uri;
                     final boolean currentPlayingItem = currentItem.isSameAs(servicePlayingItem);

                     // Re-check that the files of entries marked as cached still exist
                     if (activity.audioCacheService.hasEntry(trackPath)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                        // An entry flagged as downloaded loses the flag when caching is off, the
                        // file name is empty, or the file no longer exists.
                        if (cacheItem.downloaded) {
                           boolean isCached = doCaching && activity.audioCacheService != null &&
                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                              (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           if (!isCached) {
                              activity.audioCacheService.setItemFlag(trackPath, false);
                              dataSetDirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isCached = doCaching && activity.audioCacheService != null &&
                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                              (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           if (isCached) {
                              activity.audioCacheService.setItemFlag(trackPath, true);
                           } else {
                              activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                           }
                           dataSetDirty = true;
                        }

                        CacheItem.CacheState currentState = cacheItem.state;
                        // With auto download on, queued items are downloaded when downloadable and
                        // not live. Items left marked playing or streaming that are not the
                        // service's current track are set to STOPPED.
                        if (autoCaching && currentState == CacheItem.CacheState.QUEUED) {
                           if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                              activity.audioCacheService.downloadFile(currentItem.uri);
                           }
                        } else if (currentState == CacheItem.CacheState.PLAYING ||
                           currentState == CacheItem.CacheState.STREAMING) {
                           if (!isServicePlaylist || !currentPlayingItem) {
                              activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                              dataSetDirty = true;
                           }
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing, and
                     // PAUSED while paused. A stopped service leaves its state unchanged.
                     if (isServicePlaylist && currentPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
                           }
                           dataSetDirty = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);
                           dataSetDirty = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound service, only the file checks run. Playing states are left
               // untouched.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem currentItem = activity.playlist.getItem(i);
                  if (currentItem != null) {
                     final String trackPath = currentItem.uri;

                     // Re-check that the files of entries marked as cached still exist
                     if (activity.audioCacheService.hasEntry(trackPath)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                        if (cacheItem.downloaded) {
                           boolean isCached = doCaching && activity.audioCacheService != null &&
                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                              (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           if (!isCached) {
                              activity.audioCacheService.setItemFlag(trackPath, false);
                              dataSetDirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isCached = doCaching && activity.audioCacheService != null &&
                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                              (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           if (isCached) {
                              activity.audioCacheService.setItemFlag(trackPath, true);
                           } else {
                              activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                           }
                           dataSetDirty = true;
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(dataSetDirty);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(final Object result) {
         final Boolean returnValue = (Boolean) result;
         if (!isCancelled()) {
            // Rows are redrawn only when the pass changed something and was not cancelled before
            // finishing.
            if (returnValue && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * On connect, the service becomes known and the controls are updated. The playlists are then
    * reconciled: an empty service gets this playlist, and a service holding the same playlist
    * lends its instance. Both then share one object, and the adapter shows it. Auto-play follows
    * the same rule as refreshPlaylistAdapter.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         refreshNowPlayingUi();   // set the initial title text using the service

         if (audioService != null && Radio112740.this.isPlaybackActive()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (progressBlinker != null) {
                  progressBlinker.start();
               }
            }
         }

         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               } else {
                  if (playlist.isSamePlaylist(servicePlaylist)) {
                     // The activity adopts the service's instance so that index and state changes
                     // made by either side are seen by both.
                     playlist = servicePlaylist;
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);

                     AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }

               // As in refreshPlaylistAdapter, only a stopped service, or one paused on another
               // playlist, is started.
               boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
               // An explicit auto-play index wins over the pending start at track 0. Both flags
               // are cleared even when playback is not started.
               if (autoPlayTrackIndex >= 0) {
                  if (canAutoPlay) {
                     playTrack(autoPlayTrackIndex);
                  }
                  autoPlayTrackIndex = -1;   // reset
                  autoPlayPending = false;
               } else if (autoPlayPending) {
                  if (canAutoPlay) {
                     playTrack(0);
                  }
                  autoPlayPending = false;
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(final ComponentName name) {
         // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connect, the cache service is kept in audioCacheService. switchToFile is called with
    * "audio_cache.dat", then mergeAndDelete with this activity's "Radio112740_cache.dat", in that
    * order.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName name, final IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         audioCacheBound = true;

         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio112740_cache.dat");
      }

      @Override
      public void onServiceDisconnected(final ComponentName name) {
         audioCacheBound = false;
         // Disconnecting also clears playlistLoadTask.
         playlistLoadTask = null;
      }
   };

   /**
    * Polls the service position once a second and reschedules itself only while playing, so it
    * stops by itself after pause or stop. It posts on the seek bar when one is known, and
    * otherwise on the time view.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.format(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  setTimeText(TimeFormatter.format(seekPosition));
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

   /**
    * Each tick flips the time view between visible and invisible. The receivers and
    * onServiceConnected start it while paused. Callers that stop it set the view visible again,
    * because the last tick may have hidden it.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (progressBlinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            progressBlinkOn = !progressBlinkOn;
         }
      }
   });

   private static String getEventName() {
      // Always yields "radio_event".
      return ("Radio").toLowerCase() + "_event";
   }

    /**
     * Clears the fetch references without cancelling the task.
     */
    void resetTrackInfo()  { trackInfoTask = null; gettingTrackInfoItem = null; }
    /**
     * Only resets the stored description scroll offset to the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
