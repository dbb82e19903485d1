/*
 * Drives a radio playlist screen: it builds the station list from resource arrays or has
 * Radio112737_PlaylistManager load or expand it through Radio112737_playlist.json, shows it in a
 * RecyclerView, and binds to AudioService to play, pause, stop and step through tracks. Playback,
 * playlist and ringtone results come back as local broadcasts to three receivers that are
 * registered in onStart and removed in onStop, and these redraw the title, time, buttons and rows.
 * The Playlist object is shared with the service: playTrackAt, onClick and the receivers push the
 * activity's copy into the service, while the connection callback adopts the service's copy when
 * both describe the same playlist. Shuffle and repeat modes persist in a named preferences file,
 * and the list position and track-info dialog survive through activity preferences and the
 * saved-instance Bundle.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the transport buttons wired in onCreate and for the adapter
 * created in updatePlaylistAdapter, which receives this as both click and context-menu listener.
 * It also hands itself to that adapter as the Context.
 */
public class Radio112737 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   /**
    * Assigned in onCreate. playTrackAt, onClick and the receivers read it without a null check, so
    * nothing may reach those paths before onCreate has run.
    */
   protected RecyclerView recycler;
   /**
    * Used to scroll back to the row saved under "listIndex" in updatePlaylistAdapter, and to find
    * the first fully visible row in savePlaylistPosition.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Cached view that is also cleared on purpose. After playTrackAt or onStop sets it to null,
    * updatePlaybackUi treats the null as a sign to fetch the now-playing text again, and
    * setTrackTitle looks the view up afresh.
    */
   private TextView trackTitleView;
   private TextView timeView;
   /**
    * Only resetProgress assigns this from the layout, and onStop drops it. Until it is set,
    * progressUpdater and the position broadcast update the time text alone.
    */
   private SeekBar seekBar;
   private int swatchColor;
   /**
    * Set when playbackConnection connects and cleared in onDestroy. onServiceDisconnected clears
    * only serviceBound, so the reference stays until destruction.
    */
   private AudioService audioService;
   /**
    * When this is null, the cache actions in onContextItemSelected start AudioCacheService with
    * DOWNLOAD or DELETE intents instead of calling it directly.
    */
   private AudioCacheService cacheService;
   /**
    * The three receivers are created and registered in onStart only while null, then unregistered
    * and nulled in onStop. The null check keeps a second onStart from registering twice.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A Handler built with no arguments attaches to the looper of the constructing thread, here the
    * main thread. Runnables posted from task callbacks therefore touch dialogs and views on the UI
    * thread.
    */
   private final Handler handler = new Handler();
   /**
    * The activity's own list. It is replaced whenever the playlist manager broadcasts a loaded or
    * expanded playlist, and it can be swapped for the service's instance in playbackConnection.
    */
   private Playlist playlist;
   private PlaylistLoader trackInfoLoader;
   /**
    * Cancelled and cleared in onStop, so a running sync never outlives the visible screen.
    */
   private CacheSyncTask cacheTask;
   /**
    * The trackInfo* fields hold the text for dialog 2. showTrackInfo writes them, onPrepareDialog
    * reads them, and onSaveInstanceState and onCreate carry them across recreation under keys of
    * the same names.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info lookup is in progress. It is saved under "GettingTrackInfo", and when it
    * is restored, onCreate treats the track-info dialog as still in progress.
    */
   AudioItem pendingTrack;
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the live stream whose listener-stats lookup failed most recently. isNewBadHtml
    * compares against it so that the same stream opens its info dialog without another lookup. It
    * is volatile so that a write from a task callback is visible on other threads.
    */
   volatile String lastBadHtml;
   /**
    * pendingRequestType and pendingTrackIndex remember a set-as-sound request across permission
    * dialogs and the system settings screen; -1 means no request is pending.
    * onRequestPermissionsResult and the dialog callbacks reset both to -1.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   /**
    * The last text passed to setTrackTitle, kept even when the view is missing. It is saved as
    * "StatusText", re-applied in onCreate, and compared with no_track by the playback receiver.
    */
   private String statusText;
   private boolean playlistExpandable;
   /**
    * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, with -1
    * meaning none. It is consumed once, either by the service connection or by
    * updatePlaylistAdapter, whichever first finds both a playlist and a service.
    */
   private int autoPlayTrack = -1;
   /**
    * True only on a fresh launch that did not come from a notification. It asks for track 0 to
    * start once the playlist and the service are both available.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   private int displayRotation = -1;
   /**
    * serviceBound is true between connect and disconnect. bindRequested marks that bindService has
    * been called, so onStart and playTrackAt do not bind twice. onStop unbinds when either is set
    * and clears both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean cacheBound;
   /**
    * The phase of the time-view blink. Each blinker tick applies the current phase and then flips
    * it.
    */
   private boolean titleVisible = false;
   /**
    * Set when the refresh animation is asked for before the menu item exists. onCreateOptionsMenu
    * starts the animation once the item has been created, and the flag is saved as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshPending;
   /**
    * Decides whether the refresh menu item survives onCreateOptionsMenu. It is true only for
    * expandable playlists.
    */
   private boolean refreshNeeded;
   private MenuItem refreshItem;
   private PlayerType playerMode = PlayerType.STREAM;
   private int themeColor = -536870913;
   private int tintColor = -536870913;
   /**
    * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of one
    * still on screen instead of stacking another.
    */
   private Toast toast = null;
   /**
    * The allow flags decide which entries onCreateItemContextMenu adds and which ones
    * onContextItemSelected acts on. As initialised here, only the track-info and share entries
    * appear.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   /**
    * True while dialog 2 should be visible. Its OK and cancel handlers clear it, onPrepareDialog
    * fills the dialog only while it is true, and onCreate uses it to pick a zero max age for the
    * playlist load.
    */
   boolean showingTrackInfo;
   /**
    * Index used with StationNames for the share fallback text. onCreate replaces -1 with
    * StationNames.getDefaultId.
    */
   int stationIndex = -1;
   private static boolean enabled = true;
   /**
    * Static and therefore shared by all instances. isParentReachable asks it about this activity
    * with the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceRef. The get() result is checked for null
         // below before any playlist work is done.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         // The UI is refreshed right after binding, and blinking resumes if the service is paused
         // on this screen's playlist. This way a screen reopened during a pause shows the paused
         // state straight away.
         updatePlaybackUi();
         if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // When the service already holds the same playlist, the activity adopts the service's
         // instance so that the current index and state agree. When the service holds nothing or
         // an empty list, it is given this screen's list. A different non-empty playlist in the
         // service is left alone.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // && binds tighter than ||, so this reads: stopped, or paused on a different playlist.
            // For example, if the service is paused on this same playlist, canAutoPlay is false
            // and reopening the screen does not restart it.
            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
            // An explicit auto-play track takes priority. The return skips the track-0 auto-play,
            // and both requests are cleared whether or not playback started.
            if(autoPlayTrack >= 0) {
               if(canAutoPlay) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }

            if(autoPlayPending) {
               if(canAutoPlay) {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. audioService keeps its old reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder svc) {
         cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
         cacheBound = true;

         // Run on every connection: the cache service switches to audio_cache.dat and then merges
         // and deletes Radio112737_cache.dat, in that order.
         cacheService.switchToFile("audio_cache.dat");
         cacheService.mergeAndDelete("Radio112737_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         trackInfoLoader = null;
      }
   };

   // Toggles the time display while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // When titleVisible is false the tick hides the time, and on the next tick it shows it
         // again. The view therefore alternates for as long as the BlinkTimer keeps calling this.
         if(timeView != null) {
            if(titleVisible) {
               timeView.setVisibility(View.VISIBLE);
            } else {
               timeView.setVisibility(View.INVISIBLE);
            }
            titleVisible = !titleVisible;
         }
      }
   });

   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // With no service there is no position to read, and the loop ends without rescheduling.
         if(audioService == null) {
            return;
         }

         if(seekBar != null) {
            int pos = audioService.getPosition();
            String timeText = null;
            // A position of -1 means none is known, so the text falls back to "0:00". Any other
            // value is formatted by TimeFormatter.
            if(pos != -1) {
               seekBar.setProgress(pos);
               timeText = TimeFormatter.format(pos);
            } else {
               seekBar.setProgress(pos);
               timeText = "0:00";
            }

            setCurrentTimeText(timeText);
            // The runnable reposts itself every 1000 ms only while the service reports playing. A
            // pause or stop therefore ends the loop by itself, and updatePlaybackUi restarts it.
            if(audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         } else {
            int pos1 = audioService.getPosition();
            String timeText1 = null;
            if(pos1 != -1) {
               timeText1 = TimeFormatter.format(pos1);
            } else {
               timeText1 = "0:00";
            }

            setCurrentTimeText(timeText1);
            if(audioService.isPlaying()) {
               timeView.postDelayed(progressUpdater, 1000L);
            }
         }

      }
   };

   /**
    * Asks for storage write access before saving a track as a sound. Both pending fields are
    * stored first so that the permission callbacks can finish the request. Request types map to
    * sound types as 1→1 (ringtone), 2→2 (notification) and 3→4 (alarm). For example, the alarm
    * entry (group 3) ends in setTrackAsSound(index, 4).
    */
   private void requestSaveSound(final int requestType, int requestIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = requestIndex;

      int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is
      // held. Any other value goes to the rationale dialog or to the system prompt.
      if (result != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // which is -1 for the positive button and -2 for the negative button, the
                  // DialogInterface BUTTON constants. Only the positive button continues, and it
                  // passes the request type as the permission request code so that
                  // onRequestPermissionsResult can map it back.
                  switch(which) {
                     case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                     case -1:
                        ActivityCompat.requestPermissions(Radio112737.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                        break;
                     default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // When no rationale is needed, the system prompt is shown directly. The pending fields
            // stay set until onRequestPermissionsResult consumes them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
         }
         return;
      }

      switch (requestType) {
         case 1:
            setTrackAsSound(requestIndex, 1);
            break;
         case 2:
            setTrackAsSound(requestIndex, 2);
            break;
         case 3:
            setTrackAsSound(requestIndex, 4);
            break;
         default:
            break;
      }

      // Reached only when permission was already granted, so the request is finished and cleared
      // here.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * The manager is asked to load the saved JSON. maxAge travels as MAX_AGE_MILLISECS, and callers
    * pass 0 or 86400000 ms (24 × 60 × 60 × 1000, one day). The outcome arrives as PLAYLIST_LOADED,
    * or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    */
   private void loadPlaylistFile(long maxAge) {
      Intent loadService = new Intent("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.action.LOAD", null, this, Radio112737_PlaylistManager.class);
      loadService.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112737_playlist.json");
      loadService.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadService);
   }

   /**
    * Ends an info lookup. The task and pending item are cleared at once so that a later
    * onSaveInstanceState does not persist the item and restart the lookup. The dialog work itself
    * is posted to the main-thread handler.
    */
   void showTrackInfo(final AudioItem ai, final ListenerStats stats) {
      trackInfoTask = null;
      pendingTrack = null;
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Dismisses the progress dialog (id 3) before the info dialog (id 2) is shown.
               removeDialog(3);
               String lineSeparator = System.getProperty("line.separator");
               String shoutcast = "";

               // The comparison with ListenerStats.empty() is by reference, so only a real stats
               // object adds the listener block. For example, if the song title is "News", the
               // title becomes ai.title, then two line separators, then "News".
               if(stats != null && stats != ListenerStats.empty()) {
                  trackInfoTitle = stats.getSongTitle().length() > 0?ai.title + lineSeparator + lineSeparator + stats.getSongTitle():ai.title;
                  // Each stats line is a formatted resource string joined by the platform line
                  // separator. A non-zero status chooses the online text and zero chooses the
                  // offline text.
                  shoutcast = getString(stats.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
               } else {
                  trackInfoTitle = ai.title;
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are always blanked here, so onPrepareDialog hides those
               // three rows for every item shown through this method.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = ai.description;
               // The scroll offset is reset so that a fresh dialog opens at the top. Only a
               // restored dialog keeps its saved offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) creates the dialog once through onCreateDialog, and onPrepareDialog
               // refills it from the fields set above on each show.
               showDialog(2);
               isNewBadHtml(ai.uri);
            }
         });
      }

   }

   /**
    * The same listener is attached to both buttons, so callers tell them apart through the which
    * argument.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Example: with lastBadHtml equal to "u", the uri "u" gives false and "v" gives true. A null
    * uri always gives false.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Returns false when there is no cache service or the name is null or empty. Otherwise it
    * checks the file at the path the cache service builds for that name.
    */
   private boolean cacheFileExists(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
   }

   /**
    * Used when WRITE_SETTINGS is not yet granted. The positive button opens the system
    * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult then
    * re-checks the permission and continues through requestSaveSound with the stored pending
    * values.
    */
   private void requestWriteSettingsPermission(final int requestType, final int requestIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = requestIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case -2:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                  startActivityForResult(intent, 50);
                  break;
               default:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   // Hands the loaded playlist to the audio service, keeping the service's current track selected
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if(audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service's playlist equals the activity's current one, the index work is
            // skipped and only the playback state is copied over. A service list that is neither
            // equal nor the same playlist causes an early return, so the service keeps its list.
            if(!servicePlaylist.equals(playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service list's index is kept while it still points at the service's current
               // item. Otherwise the current item is located in the new list, first by item and
               // then by uri. Example: the service plays uri U at index 5, and U sits at index 3
               // in the new list, so index 3 is chosen.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index the new list rejects, such as -1 when the current item is absent, leaves
               // the new list's own current index unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The playback state is copied so that the new list reports the same Playing, Paused
            // or Stopped state. When the service holds no list at all, the new one is handed over
            // without this step.
            newPlaylist.playerState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Null or empty messages are ignored. The single Toast is created on first use, and later calls
    * only change its text.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Below API 23 the permission is treated as held. From API 23 the result of
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      boolean granted = true;
      if(Build.VERSION.SDK_INT >= 23) {
         granted = Settings.System.canWrite(this);
      }

      return granted;
   }

   /**
    * The mode is written to the activity's list and to the service's list, because these may be
    * different objects. It is stored as PLAYLIST_MODE with commit, which writes synchronously, so
    * getCurrentShuffleMode reads it back at once.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }

      Playlist servicePlaylist = null;
      if(audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }

      SharedPreferences prefs = getPlayerPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }

   }

   /**
    * The mode goes to the service through setRepeatMode and to the activity's list. It is
    * persisted as REPEAT_MODE, which the playlist receiver reapplies to every loaded or expanded
    * list.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if(playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getPlayerPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }

   }

   /**
    * Accepts the sound types 1 (ringtone), 2 (notification) and 4 (alarm). Type 3 and any other
    * value throw IllegalArgumentException, which is why requestSaveSound turns request type 3 into
    * sound type 4.
    */
   private String getSoundTypeLabel(int type) {
      int resId;
      switch(type) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         case 4:
            resId = R.string.alarm_sound;
      }

      return getString(resId);
   }

   /**
    * If the menu has not been created yet, refreshItem is null. The request is then stored in
    * refreshPending, and onCreateOptionsMenu starts the animation later.
    */
   private void startRefreshAnimation() {
      boolean pending;
      if(refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      } else {
         pending = true;
      }

      refreshPending = pending;
   }

   private void stopRefreshAnimation() {
      if(refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshPending = false;
   }

   private void startBlinking() {
      if(blinker != null) {
         blinker.start();
      }
   }

   /**
    * Makes the time view visible again after stopping, so a pause that ends mid-blink does not
    * leave the time hidden. Nothing happens while the time view is not yet known.
    */
   private void stopBlinking() {
      if(blinker != null && timeView != null) {
         blinker.stop();
         timeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * This is the only place the seek bar is looked up from the layout. Both the bar and the time
    * text return to zero.
    */
   private void resetProgress() {
      if(seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if(seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * Yields "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio112737_activity_title);
   }

   @Override
   protected boolean isParentReachable() {
      // The "material" key is passed to the shared static checker.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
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

   /**
    * Starts a full rebuild of the playlist. A track-less descriptor built by PlaylistExpander is
    * published through the manager's static setter, and the manager receives the resource array
    * ids for files, titles, descriptions and types, fills in the tracks and saves them to the JSON
    * file. The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent svc = new Intent("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112737_PlaylistManager.class);
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.path = "Radio112737/radio_playlist_485542_504518_112737";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.shuffleMode = this.getCurrentShuffleMode();
      // Repeat is set to OFF here, but PlaylistManagerReceiver replaces it with the stored
      // REPEAT_MODE when the expanded list arrives.
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.ownerClassName = this.getClass().getName();
      Radio112737_PlaylistManager.setCurrentPlaylist(pe.build());
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112737_track_files);
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112737_track_titles);
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112737_track_descriptions);
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112737_track_types);
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112737_playlist.json");
      svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(svc);
      this.startRefreshAnimation();
   }

   private void updatePlaylistAdapter() {
      if(this.recycler == null) {
         return;
      }

      // The adapter is created only once. Later playlists are swapped into the existing adapter so
      // that the RecyclerView keeps its adapter and listeners.
      if(this.recycler.getAdapter() == null) {
         AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112737);
         this.recycler.setAdapter(listAdapter);
      } else {
         AudioListAdapter listAdapter = (AudioListAdapter)this.recycler.getAdapter();
         if(listAdapter != null) {
            listAdapter.setPlaylist(this.playlist);
         }
      }

      // Activity-private preferences (mode 0 is MODE_PRIVATE) give back the row saved by
      // savePlaylistPosition, defaulting to 0.
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int pref = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(pref);
         }
      }

      // Uses the same auto-play rule as the service connection. The requests are consumed only
      // when both a playlist and a service exist, so if the service binds later,
      // playbackConnection handles them instead.
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }
         }

         this.autoPlayPending = false;
      }

   }

   /**
    * A named preferences file that is kept apart from the activity's own getPreferences(0) file,
    * which holds list position and current track.
    */
   private SharedPreferences getPlayerPreferences() {
      return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The mode is chosen in this order: the stored PLAYLIST_MODE, then the activity's playlist,
    * then the service, and finally SEQUENTIAL. A stored name that matches no constant makes
    * valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode getCurrentShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getPlayerPreferences();
      String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      if(modeName != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private void savePlaylistPosition() {
      if(this.layoutManager != null) {
         // -1 means no row is fully visible, for example while the list is empty, and it is saved
         // as row 0.
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  // The player state and current index are stored beside the list position
                  // whenever a playlist exists.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }

         }
      }
   }

   /**
    * True whenever the service holds a playlist that isSamePlaylist matches this screen's list,
    * whether it is playing, paused or stopped. The receivers and the button logic use it to decide
    * whether service events concern this screen.
    */
   private boolean isPlaylistPlaying() {
      boolean playing = this.audioService != null && this.playlist != null;
      if(playing) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         playing = this.playlist.isSamePlaylist(servicePlaylist);
      }

      return playing;
   }

    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The now-playing text is fetched only while the cached title view is null, which
                // is the case at start-up and after playTrackAt or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int t = audioService.getPosition();
                String tText = t != -1 ? TimeFormatter.format(t) : "0:00";
                setCurrentTimeText(tText);
                // The progress loop is started only while playing, and progressUpdater keeps
                // reposting itself from then on.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }

    }

    private void savePlaylistToFile() {
        Intent svc = new Intent("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.action.SAVE", null, this, Radio112737_PlaylistManager.class);
        svc.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112737_playlist.json");
        // The manager reads the list through its static holder, so the list must be published
        // before the service is started.
        Radio112737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position is handed to playTrackAt, which looks
        // the row up through the adapter.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action, and its item id carries the row position.
     * onContextItemSelected reads both back: 6 is info, 1 is ringtone, 2 is notification, 3 is
     * alarm and 4 is share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isNotGsmPhone, so devices without telephony do not
        // offer it.
        boolean canSetRingtone = ringtoneAllowed && isNotGsmPhone();
        if (canSetRingtone) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Returns true when no TelephonyManager is available or when the phone type is not 0
     * (PHONE_TYPE_NONE). A device without a telephony radio therefore gets false.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * The current index changes in the activity's list even when nothing plays. Playback starts
     * only when the adapter yields an item and the service is known. The play intent carries
     * TRACK_INDEX, and the cached title view is cleared so that updatePlaybackUi fetches the new
     * now-playing text.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // playbackConnection refreshes the UI on connect. Otherwise the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for a ringtone a device with telephony. Each failure shows its own toast.
     * For example, a live stream chosen as an alarm produces unable_to_set_live_stream with the
     * alarm_sound label.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            String error;
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isNotGsmPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the sound type,
                    // and reports back through RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }

    }

    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up again whenever the cache is empty, so clearing trackTitleView
        // forces a fresh lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is active and the service holds this
        // screen's playlist. Otherwise play is shown. Exactly one of the two is visible after each
        // call.
        boolean buttonsPlaying = playing && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", followed
     * by a space and the uri when shouldShareUri is true. An empty title falls back to the uri
     * alone. A non-empty result is wrapped in listening_to.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String s = "";
        String extra;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    extra = title + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }

                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasArtist) {
                        extra = extra + artist;
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasYear) {
                        extra = extra + year;
                    }

                    title = extra + ")";
                }

                // For remote items the uri follows the title and a space. For example, "Song (A,
                // 1999)" becomes "Song (A, 1999) " followed by the uri.
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                // With no title, the uri alone is used, and a null or empty uri leaves the result
                // empty.
                extra = audioItem.uri;
                if (extra != null && extra.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Request code 50 comes from requestWriteSettingsPermission. There is no break, so control
      // falls into default and super.onActivityResult also runs for this code.
      switch(requestCode) {
         case 50:
            if(this.canWriteSettings()) {
               // Permission was granted on the settings screen, so the saved request continues and
               // now runs through the storage check in requestSaveSound.
               if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                  this.requestSaveSound(this.pendingRequestType, this.pendingTrackIndex);
               }
            } else {
               this.pendingRequestType = -1;
               this.pendingTrackIndex = -1;
            }
         default:
            super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if(null != v) {
         int id = v.getId();
         Intent intent;
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Pressing play pushes this screen's list into the service and asks it to play the
               // current index. When the playlist is null, index 0 is sent.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               // if service is not playing - select previous track in list
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            // Same split as previous: the service is told to skip only when it holds this screen's
            // playlist. Otherwise the selection moves in the local list with reason MANUAL, and
            // the rows are redrawn.
            if(this.isPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // The toggle is based on getCurrentShuffleMode, so the stored preference wins over the
            // playlist's own field.
            if(this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing playlist or a null mode
            // treated as OFF.
            Playlist.RepeatMode rp = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(rp) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                default:
            }
         }
      }

   }

   /**
    * The item id is the list position set in onCreateItemContextMenu, and the group id selects the
    * action. Cases that break instead of returning finish below with the analytics calls and
    * return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if(index == -1) {
         return super.onContextItemSelected(item);
      }

      int permissionRequest;
      AudioItem audioItem;
      switch(item.getGroupId()) {
         case 1:
            // Setting a sound needs two grants: WRITE_SETTINGS first, through the settings screen,
            // and then storage write access inside requestSaveSound. The request type (1, 2 or 3)
            // carries through both steps.
            if(this.ringtoneAllowed) {
               permissionRequest = 1;
               if(this.canWriteSettings()) {
                  this.requestSaveSound(permissionRequest, index);
               } else {
                  this.requestWriteSettingsPermission(permissionRequest, index);
               }
            }
            return true;
         case 2:
            if(this.notificationAllowed) {
               permissionRequest = 2;
               if(this.canWriteSettings()) {
                  this.requestSaveSound(permissionRequest, index);
               } else {
                  this.requestWriteSettingsPermission(permissionRequest, index);
               }
            }
            return true;
         case 3:
            if(this.alarmAllowed) {
               permissionRequest = 3;
               if(this.canWriteSettings()) {
                  this.requestSaveSound(permissionRequest, index);
               } else {
                  this.requestWriteSettingsPermission(permissionRequest, index);
               }
            }
            return true;
         case 4:
            if(this.shareAllowed) {
               Intent share = null;
               if(this.playlist != null) {
                  AudioItem sharedItem = this.playlist.getItem(index);
                  if(sharedItem != null) {
                     // An item that yields no text, for example one with an empty title and uri,
                     // is shared with the station name from StationNames instead.
                     String text = describeNowPlaying(sharedItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                     }
                     share = new Intent("android.intent.action.SEND");
                     share.setType("text/plain");
                     share.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if(share != null) {
                  this.startActivity(share);
               }
            }
            return true;
         case 6:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if(audioItem != null) {
                  audioItem.type.isLiveStream();
                  // The lookup itself starts in onPrepareDialog for the progress dialog (id 3),
                  // which reads pendingTrack.
                  this.pendingTrack = audioItem;
                  this.showDialog(3);
               }
            }
            return true;
         case 11:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next(). Intents
                  // that differ only in extras would otherwise match an existing PendingIntent and
                  // be reused.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String song = audioItem.title;
                  Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112737_PlaylistManager.getActionPrefix());
                  if(song != null && !song.isEmpty()) {
                     playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", song);
                  }

                  Intent loadIntent = Radio112737_PlaylistManager.createLoadIntent(this, "Radio112737_playlist.json");
                  // The service also receives a pending intent for reloading
                  // Radio112737_playlist.json, built from the manager's load intent.
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(autoplayIntent != null) {
                     if(this.cacheService != null) {
                        // The cache service downloads the file and is handed autoplayIntent, the
                        // pending play intent. Without a bound cache service, the same request
                        // goes out as a DOWNLOAD intent.
                        this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        break;
                     }

                     Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoplayIntent);
                     this.startService(downloadIntent);
                     break;
                  }

                  // Reached only when PendingIntent.getService returned null.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            return true;
         case 12:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Downloads without auto-play, directly or through a DOWNLOAD intent with
                  // AUTOPLAY false.
                  if(this.cacheService != null) {
                     this.cacheService.downloadFile(audioItem.uri);
                     return true;
                  }

                  Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                  return true;
               }
            }
            return true;
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               audioItem = this.playlist.getItem(index);
               if(audioItem != null) {
                  this.cacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            return true;
         case 14:
         case 15:
            this.playTrackAt(index);
            break;
         case 16:
            // Pause and stop act only when the chosen row is the current item of the same playlist
            // in the service, so a long press on another row does nothing.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return true;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean updated = false;
               // Resets the stored progress to 0. If the row is the one currently loaded in the
               // service, playback stops first. Rows are redrawn only if something changed.
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.stopPlayback();
                  if(this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                  }
                  updated = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                  updated = true;
               }

               if(updated) {
                  RecyclerView.Adapter adapter = this.recycler.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         case 19:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if(audioItem != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteFromCache(audioItem.uri);
                     return true;
                  }

                  Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                  this.startService(deleteIntent);
                  return true;
               }
            }
            return true;
         default:
            return super.onContextItemSelected(item);
      }

      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio112737_activity_title);
      // The stub is given the radio_controls layout. An inflated id of -1 (View.NO_ID) lets the
      // inflated view keep the id from its own layout.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(-1);
         View controlsView = controlsStub.inflate();
         if(controlsView == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The recycler must exist in audio_main, because its methods are called here without a null
      // check.
      this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
      this.recycler.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recycler.setLayoutManager(this.layoutManager);

      if(this.stationIndex == -1) {
         this.stationIndex = StationNames.getDefaultId(this);
      }

      boolean restoringTrackInfo = false;
      // Restores the dialog and status state saved by onSaveInstanceState. A restored pendingTrack
      // means an info lookup was interrupted, so the dialog counts as restoring.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrack != null) {
            restoringTrackInfo = true;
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
            this.setTrackTitle(this.statusText);
         }

         this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      boolean fromNotification = false;
      if(intent != null) {
         // The auto-play track is read only on a fresh start. After recreation it stays -1, so
         // rotating the screen does not restart a track.
         this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      // When the manager is idle, an expandable playlist is loaded from JSON with a max age of 0
      // while a track-info dialog is open or being restored, and of one day otherwise. A
      // non-expandable list is built synchronously from the resource arrays.
      if(!Radio112737_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112737_track_types, R.array.Radio112737_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            long maxAge = 0L;
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            }

            this.loadPlaylistFile(maxAge);
         } else {
            Playlist.PlaylistExpander pe1 = new Playlist.PlaylistExpander(this);
            pe1.path = "Radio112737/radio_playlist_485542_504518_112737";
            Playlist.PlaylistExpander pe2 = pe1.addTracks(this, R.array.Radio112737_track_files, R.array.Radio112737_track_titles, R.array.Radio112737_track_descriptions, R.array.Radio112737_track_types);
            pe2.source = Playlist.PlaylistSource.AUTOMATIC;
            pe2.shuffleMode = this.getCurrentShuffleMode();
            pe2.repeatMode = Playlist.RepeatMode.OFF;
            pe2.ownerClassName = this.getClass().getName();
            this.playlist = pe2.build();
            this.updatePlaylistAdapter();
         }
      } else {
         // While the manager is busy, the load already under way is awaited. After recreation the
         // restored flags are kept, and the refresh animation resumes if expansion is in progress.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112737_track_types, R.array.Radio112737_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         if(Radio112737_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }
      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
      this.setVolumeControlStream(3);
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);
      Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyThemeColors to derive the text color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track-info dialog built around trackInfoView, and dialog 3 is the
    * indeterminate progress dialog shown during a lookup. Cancelling dialog 3 cancels the running
    * task and removes the dialog so that it is rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Clearing the flag on OK or cancel stops onSaveInstanceState and
                  // onPrepareDialog from treating the dialog as open.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog progressDiag = new ProgressDialog(this);
            progressDiag.setMessage(this.getString(R.string.getting_track_info));
            progressDiag.setIndeterminate(true);
            progressDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDiag;
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.showShareAction) {
         shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the
            // overflow menu.
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists. A start requested before the menu
      // existed is carried out now.
      if(this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshPending) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrack = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
         case R.id.refresh:
            // The position is saved before the rebuild, so updatePlaylistAdapter can scroll back
            // to it when the expanded list arrives.
            this.savePlaylistPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, (String)null);
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, (String)null);
            break;
         case R.id.repeat_mode_off:
            // The repeat items act only with a playlist. Without one they fall through to the
            // superclass handler.
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, (String)null);
               return true;
            }
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, (String)null);
               return true;
            }
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, (String)null);
               return true;
            }
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            return true;

         case R.id.share:
             String title;
             String description = "";
             // The service's now-playing text is preferred unless it is empty or equals no_track,
             // and a remote item's uri is appended. Without a service track, the playlist's
             // current item is described. If nothing yields text, the station name is shared.
             if(this.audioService != null && this.audioService.hasTrack()) {
                 title = this.audioService.getNowPlayingText();
                 if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                     description = this.getString(R.string.listening_to, new Object[] {title});
                 }

                 AudioItem currentItem = this.audioService.getCurrentItem();
                 if(currentItem != null && currentItem.isRemote()) {
                     if(description.length() > 0) {
                         description = description + " ";
                     }
                     description = description + currentItem.uri;
                 }
             } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                 AudioItem currentItem = this.playlist.getCurrentItem();
                 description = describeNowPlaying(currentItem);
             }
             if (description.length() == 0) {
                 description = getString(R.string.listening_to, new Object[] {StationNames.getName(this, this.stationIndex)});
             }
             Intent share = new Intent(Intent.ACTION_SEND);
             share.setType("text/plain");
             share.putExtra(Intent.EXTRA_TEXT, description);
             this.startActivity(share);
            return true;
         default:
            break;
      }

      if(super.onOptionsItemSelected(item)) {
         return true;
      }

      return false;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The list position and player state are saved on every pause, so they survive even if the
      // process is killed afterwards.
      this.savePlaylistPosition();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each optional section (artist, album, year, stats, description) shows its heading, divider
      // and text only when its string is non-empty. Otherwise all three views are gone.
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String titleString = this.getString(R.string.track_has_no_title);
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleString = this.trackInfoTitle;
               }

               titleText.setText(titleString);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so that it runs after the new text has been laid out,
                  // restoring the offset saved in onSaveInstanceState.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null){
                   descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem pi = this.pendingTrack;
         if (pi != null) {
            // For live streams the listener stats are fetched unless this stream is the last one
            // that failed, in which case the dialog opens with empty stats at once.
            if (pi.type.isLiveStream()) {
               if (this.isNewBadHtml(pi.uri)) {
                  this.pendingTrack = pi;
                  ListenerStatsTask.LoadCallback shoutcastListener = new ListenerStatsTask.LoadCallback() {
                     @Override
                     public final void onLoaded(ListenerStats stats) {
                        showTrackInfo(pi, stats);
                     }

                     @Override
                     public final void onError(String url, int errorCode) {
                        // remember the stream whose status page could not be read
                        lastBadHtml = pi.uri;
                        showTrackInfo(pi, ListenerStats.empty());
                     }
                  };
                  ListenerStatsTask shoutcastTask = new ListenerStatsTask(shoutcastListener);
                  this.trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[] { pi.uri });
                  return;
               }

               showTrackInfo(pi, ListenerStats.empty());
               return;
            }

            this.pendingTrack = pi;
            // Both callbacks show the dialog with empty stats, so for non-live items the dialog
            // text comes from the item's title and description.
            TrackInfoCallback listener = new TrackInfoCallback() {
               @Override
               public final void onTrackInfo(TrackInfo info) {
                  ListenerStats stats = ListenerStats.empty();
                  showTrackInfo(pi, stats);
               }

               public final void onTrackInfoLoadFailed() {
                  showTrackInfo(pi, ListenerStats.empty());
               }
            };
            if (pi.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               this.trackInfoTask = assetTask;

               try {
                  String uri = pi.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Asset paths are joined to the playlist folder. Folder "f" with uri "a.mp3"
                  // gives "f/a.mp3", and a null or empty folder gives the uri alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrack = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(pi, ListenerStats.empty());
                        }
                     });
                  }
                  return;
               }
            }

            StreamInfoTask stream = new StreamInfoTask(listener);
            this.trackInfoTask = stream;
            stream.execute(new String[] { pi.uri });
            return;
         }

         // With no pending item there is nothing to look up, so the progress dialog is removed.
         // This happens when the dialog is prepared without a pending item.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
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
            // The request codes are the request types from requestSaveSound, and grant result 0 is
            // PERMISSION_GRANTED. Request 3 again maps to alarm sound type 4.
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setTrackAsSound(this.pendingTrackIndex, 1);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setTrackAsSound(this.pendingTrackIndex, 2);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
               this.setTrackAsSound(this.pendingTrackIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared whether the permission was granted, denied or unknown.
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists, the manager's status decides what happens: EXPANDED triggers a
      // fresh expansion, and SAVED reloads the file with a one-day max age.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio112737_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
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
      // Marks the next teardown as a configuration change. onPause clears it again.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrack);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(trackInfoScrollView != null) {
            // The live scroll offset is read only while the info dialog is open. Otherwise the
            // previous value stays in the field and is not written.
            this.trackInfoScrollY = trackInfoScrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      // These keys mirror those read back in onCreate, so any rename has to be made on both sides.
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 3. bindRequested guards against a second
        // bind before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service has connected this does nothing. playbackConnection repeats it once
        // the service is bound.
        updatePlaybackUi();
    }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved on stop unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Radio112737_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      this.stopBlinking();
      // Unbinding runs even if only a request was made, and both flags reset so that onStart binds
      // again.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The cached views are dropped so that they are looked up again after a restart.
      // setTrackTitle and resetProgress do those lookups.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      // A background color of -1 is ignored, and the controls keep their previous background.
      if(backgroundColor != -1) {
         this.swatchColor = backgroundColor;
         LinearLayout playlistButtonsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(playlistButtonsLayout != null) {
            playlistButtonsLayout.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   private void applyThemeColors(int textColor) {
      // -1 means no text color was supplied, so it is derived from the toolbar theme. If the theme
      // cannot be resolved, themeColor keeps its current value.
      if(textColor == -1) {
         int themeState = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeState != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeState));
            this.themeColor = textColor;
         }
      } else {
         this.themeColor = textColor;
      }

      // tintColor is derived here, but the views below are tinted with themeColor only.
      this.tintColor = this.themeColor;
      int themeState = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeState != 0) {
         this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeState), this.themeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      playView = (ImageView)this.findViewById(R.id.pause);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.themeColor);
      }

      TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrentView != null) {
         timeCurrentView.setTextColor(this.themeColor);
      }

      playView = (ImageView)this.findViewById(R.id.stop);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Reconciles each playlist item's cache entry with the files on disk and with what the service
    * is playing. The activity field must be set before execute. The loop checks isCancelled on
    * every item, and the rows are redrawn only if something changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio112737 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;

         if(currentPlaylist != null && this.activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean currentTrackPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, the items are compared with the
               // placeholder from AudioItem.empty() instead of the service's current item.
               AudioItem currentTrack = currentTrackPlaying?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem ai = this.activity.playlist.getItem(i);
                  if(ai != null) {
                     String uri = ai.uri;
                     boolean isCurrentTrack = ai.isSameAs(currentTrack);
                     if(this.activity.cacheService.hasEntry(uri)) {
                        CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                        // A downloaded flag whose file is gone, or whose cache is disabled, is
                        // cleared. An entry in state DOWNLOADED without the flag gets the flag
                        // when its file exists, and otherwise falls back to NONE.
                        if(ci.downloaded) {
                           if(!(cacheEnabled && this.activity.cacheFileExists(ci.fileName))) {
                              this.activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.cacheFileExists(ci.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = ci.state;
                        // With auto-download on, queued entries start downloading if they are
                        // downloadable and not live. Entries still marked PLAYING or STREAMING for
                        // a track that is no longer current become STOPPED.
                        if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if(ai.isDownloadable() && !ai.type.isLiveStream()) {
                              this.activity.cacheService.downloadFile(ai.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentTrackPlaying || !isCurrentTrack)) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current item gets STREAMING or PLAYING while it plays, or
                     // PAUSED, so its row reflects the live state.
                     if(currentTrackPlaying && isCurrentTrack) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the download flags are reconciled, and playback states are
               // left untouched.
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem ai = this.activity.playlist.getItem(i);
                  if(ai != null) {
                     String uri = ai.uri;
                     if(this.activity.cacheService.hasEntry(uri)) {
                        CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                        if(ci.downloaded) {
                           if(cacheEnabled && this.activity.cacheFileExists(ci.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setItemFlag(uri, false);
                        } else {
                           if(ci.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.cacheFileExists(ci.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean changed = ((Boolean)result).booleanValue();
         // Skipped after cancellation, so a task cancelled in onStop does not touch the list.
         if(!this.isCancelled() && changed && this.activity.recycler != null) {
            RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service holds this screen's playlist, so another
         // screen's playback does not change these controls.
         if(!Radio112737.this.isPlaylistPlaying()) {
            return;
         }

         if("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
            intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
            // The state extra must be a PlaybackState constant name, because valueOf converts it.
            // Preparing and Playing show pause and stop blinking, Paused shows play and blinks,
            // and Stopped resets progress and buttons.
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (Radio112737.this.audioService != null) {
                     Radio112737.this.setTrackTitle(Radio112737.this.audioService.getNowPlayingText());
                  }

                  Radio112737.this.updatePlayPauseButtons(true);
                  Radio112737.this.stopBlinking();
                  if (Radio112737.this.seekBar != null) {
                     Radio112737.this.seekBar.setProgress(0);
                  }

                  Radio112737.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Radio112737.this.resetProgress();
                  Radio112737.this.updatePlayPauseButtons(false);
                  Radio112737.this.stopBlinking();
                  // On stop, the title is blanked unless it already shows no_track.
                  if (Radio112737.this.statusText != null && !Radio112737.this.statusText
                        .equals(Radio112737.this.getString(R.string.no_track))) {
                     Radio112737.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Radio112737.this.updatePlaybackUi();
                  Radio112737.this.updatePlayPauseButtons(true);
                  Radio112737.this.stopBlinking();
                  break;
               case Paused:
                  Radio112737.this.updatePlayPauseButtons(false);
                  Radio112737.this.startBlinking();
                  break;
               default:
                  break;
            }

            // The rows are redrawn after every state change so that the per-row playback
            // indicators follow.
            RecyclerView.Adapter adapter = Radio112737.this.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED"
               .equals(action)) {

            if (Radio112737.this.seekBar != null) {
               // A missing position extra is treated as 0, which shows "0:00".
               int position = intent
                     .getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               Radio112737.this.seekBar.setProgress(position);
               Radio112737.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               int position = intent
                     .getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               Radio112737.this.setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A text that arrives while the service is stopped is
            // replaced by an empty title, unless the current status is no_track.
            if (title != null && title.length() != 0) {
               if (Radio112737.this.audioService != null && Radio112737.this.audioService.getPlaybackState()
                           == AudioService.PlaybackState.Stopped
                     && Radio112737.this.statusText != null &&
                     !Radio112737.this.statusText.equals(Radio112737.this.getString(R.string.no_track))) {
                  title = "";
               }
            } else {
               title = Radio112737.this.getString(R.string.no_track);
            }
            Radio112737.this.setTrackTitle(title);

         } else if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
               && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
            if (error != null) {
               Radio112737.this.setTrackTitle(error);
            }
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = false;
         if("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService is decided before the playlist is replaced. It compares the service's
            // list with the old activity list, and it is true when the service has no list or
            // holds the same one.
            if(Radio112737.this.audioService != null
                  && (Radio112737.this.audioService.getPlaylist() == null || Radio112737.this.audioService.getPlaylist().isSamePlaylist(Radio112737.this.playlist))) {
               updateService = true;
            }

            // A loaded playlist starts with the saved repeat mode and with the shuffle mode from
            // getCurrentShuffleMode, whatever was stored with it.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio112737.this.getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
            Playlist.ShuffleMode shuffleMode = Radio112737.this.getCurrentShuffleMode();
            // The loaded list comes from the manager's static holder. After the modes are applied,
            // it is synced with the service, shown and saved back to the file before the service
            // may receive it.
            Playlist loaded = Radio112737_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Radio112737.this.playlist = loaded;
               Radio112737.this.playlist.repeatMode = repeatMode;
               Radio112737.this.playlist.shuffleMode = shuffleMode;
               Radio112737.this.syncPlaylistWithService(Radio112737.this.playlist);
               Radio112737.this.updatePlaylistAdapter();
               Radio112737.this.savePlaylistToFile();
               if(updateService) {
                  Radio112737.this.audioService.setPlaylist(Radio112737.this.playlist);
                  Radio112737.this.audioService.playerType = 3;
               }

               Radio112737.this.updatePlaybackUi();
               if(Radio112737.this.audioService != null && Radio112737.this.isPlaylistPlaying() && Radio112737.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Radio112737.this.startBlinking();
               }
            }
         } else if("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to rebuilding the list from resources.
            Radio112737.this.expandPlaylist();
         } else if("com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Radio112737.this.audioService != null
                  && (Radio112737.this.audioService.getPlaylist() == null || Radio112737.this.audioService.getPlaylist().isSamePlaylist(Radio112737.this.playlist))) {
               updateService = true;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio112737.this.getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
            Playlist.ShuffleMode shuffleMode = Radio112737.this.getCurrentShuffleMode();
            Playlist expanded = Radio112737_PlaylistManager.getCurrentPlaylist();
            // An expanded list follows the same steps as a loaded one but is not saved here,
            // because the expand request already asked the manager to save. The refresh animation
            // stops even when no list arrived.
            if(expanded != null) {
               Radio112737.this.playlist = expanded;
               Radio112737.this.playlist.repeatMode = repeatMode;
               Radio112737.this.playlist.shuffleMode = shuffleMode;
               Radio112737.this.syncPlaylistWithService(Radio112737.this.playlist);
               Radio112737.this.updatePlaylistAdapter();
               if(updateService) {
                  Radio112737.this.audioService.setPlaylist(Radio112737.this.playlist);
                  Radio112737.this.audioService.playerType = 3;
               }
            }

            Radio112737.this.stopRefreshAnimation();
         } else if(!"com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.ixlevan.usaeasylistening.Radio112737.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Of the error statuses, only ERROR_EXPANDING changes anything here: it stops the
            // refresh animation. A missing status extra is ignored.
            String statusName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio112737.this.stopRefreshAnimation();
                  return;
               default:
                  return;
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

    void resetTrackInfo()  { trackInfoTask = null; pendingTrack = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
