/*
 * Shows a radio station list and drives playback through a bound AudioService, keeping the list,
 * the play/pause/stop controls, the title and the elapsed time in step with the service's local
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks
 * Radio112759_PlaylistManager to load or expand it, and that manager answers through
 * PlaylistManagerReceiver, which swaps in the new playlist and hands it to the service. onStart
 * binds the service and registers three receivers, and onStop saves, unbinds and unregisters them,
 * so the playlist and audioService fields are shared by every callback in between. Most UI updates
 * run only when isPlayingCurrentPlaylist says the service holds this screen's playlist. Long-press
 * menu groups route to a track-info lookup, sharing, cache downloads and a ringtone flow that
 * chains the write-settings and storage permission requests.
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

//- , name = Radio112759 , useToolbar = true
//- , listType = Radio
public class Radio112759 extends AndromoActivity
   implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /**
    * Holds -1 until onCreate assigns StationNames.getDefaultId; the share actions pass it to
    * StationNames.getName for the fallback "listening to" text.
    */
   int themeColor = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Each receiver field is non-null only between its registration in onStart and its
    * unregistration in onStop; the null check in onStart is what stops a second registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * The list this screen shows. It can be replaced by the service's own instance in
    * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and it is compared
    * with the service's list through isSamePlaylist rather than by reference.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private PlaylistLoader cacheHelper;
   /**
    * serviceBinding is set when bindService is called and is cleared only in onStop, not when the
    * connection arrives; onStop unbinds when either flag is set, so a bind still in progress is
    * also undone.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   /**
    * These flags decide which long-press entries are added and whether their handlers act; with
    * the values set here only track info and share entries can appear.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Flipped on every blinker tick; the tick applies the value from before the flip, so the time
    * text alternates between hidden and shown.
    */
   private boolean blinkVisible = false;
   private Toast toast = null;
   /**
    * Starting colors; applyThemeColors overwrites textColor with the toolbar theme's text color
    * when that theme is found.
    */
   private int textColor = -0x20000001;
   private int secondaryTextColor = -0x20000001;
   private int toolbarColor;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
    * saved in the bundle and compared with the no_track string when playback stops.
    */
   private String statusText;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * Auto-play requests are consumed once: autoPlayTrack (-1 when none) comes from the launch
    * intent and autoPlayPending means start at track 0; whichever of onServiceConnected or
    * refreshList first has both a playlist and a service clears them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   /**
    * Cancelled and cleared in onStop so a background sync cannot touch the list after the screen
    * stops.
    */
   private PlaybackSyncTask playbackSyncTask;
   /**
    * Created with the activity, so runnables posted to it run on the thread that built the
    * activity; track-info results are routed through it.
    */
   private final Handler handler = new Handler();
   /**
    * True when the resource arrays must be expanded by Radio112759_PlaylistManager; this chooses
    * between loading a saved JSON file and building the playlist directly, and gates saving in
    * onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Remembers a request to show refresh progress made before the options menu existed;
    * onCreateOptionsMenu applies it once the refresh item is found.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so a
    * recreated screen keeps the same menu.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   private int rotation = -1;
   /**
    * Set true when the framework asks for a retained instance during a configuration change and
    * reset in onPause.
    */
   private boolean retainingInstance;

   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder carries a reference to the service; later steps each check audioService for
         // null, so a cleared reference only skips the syncing below.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();
         // Resumes the blinking time display when the service is already paused on this playlist,
         // matching what the Paused broadcast would do.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service already holds a non-empty copy of the same playlist, the screen
            // adopts the service's instance so both share one current index; when the service has
            // no tracks it receives ours. A non-empty but different playlist is left in the
            // service untouched.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // Auto-play is allowed when the service is stopped, or paused on some other playlist.
            // Example: paused on this playlist gives playlistMatch true and canAutoPlay false, so
            // reopening the screen does not restart a paused track.
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
            // An explicit track from the launch intent wins over the generic pending flag; both
            // are cleared whether or not playback was allowed, so it is tried only once.
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }
            if (autoPlayPending) {
               if (canAutoPlay) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to
         // null.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // Once the cache service is connected, it is pointed at the shared cache file and then
         // given this screen's own cache file name, in that order.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio112759_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Dropped together with the flag so nothing keeps using helper state tied to the lost
         // connection.
         cacheHelper = null;
      }
   };

   // toggles the current time display while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // Ticks can arrive before the time view has been looked up; in that case nothing is
         // toggled and blinkVisible stays as it is.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The content view, toolbar title and controls must exist before the lookups below, so the
      // base class runs first.
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio112759_activity_title);
      // The controls layout is inflated into the stub; when inflation yields nothing the stub is
      // hidden so no empty space is left.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons are looked up lazily and only when not already cached; updatePlayPauseButtons
      // repeats the same lookup, so either may be first.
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
      // The recycler must exist in audio_main: playTrack and the receivers call
      // recyclerView.getAdapter() without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1) {
         themeColor = StationNames.getDefaultId(this);
      }

      // Becomes true when a track-info lookup was in progress at save time; together with
      // showingTrackInfo it makes the playlist load below pass a zero age limit instead of one
      // day.
      boolean resumeSaved = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Each key read here must match the key written in onSaveInstanceState exactly, including
         // its spelling.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            resumeSaved = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restores the last shown status line so a rotated screen keeps its title before the
         // service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent activityIntent = getIntent();
      boolean fromNotification = false;
      if (activityIntent != null) {
         // A missing extra yields -1, meaning no specific track was requested.
         autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
      }
      // Auto-play only applies to a fresh launch that did not come from the notification. Example:
      // after a rotation savedInstanceState is non-null, so autoPlayPending is false and nothing
      // restarts.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // When the manager is idle, this screen decides how to build the playlist; when it is busy,
      // its later broadcast delivers the playlist instead.
      if (!Radio112759_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio112759_track_types, R.array.Radio112759_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, for a plain launch,
            // and 0 when restoring a track-info dialog; the manager replies with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            loadPlaylist((!resumeSaved && !showingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
         }
         else {
            // Non-expandable lists are built synchronously from the four resource arrays, unlike
            // expandPlaylist, which leaves adding tracks to the manager.
            Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
            e.path = "Radio112759/radio_playlist_485542_504518_112759";
            e = e.addTracks(this, R.array.Radio112759_track_files, R.array.Radio112759_track_titles, R.array.Radio112759_track_descriptions, R.array.Radio112759_track_types);
            e.source = Playlist.PlaylistSource.AUTOMATIC;
            e.shuffleMode = getShuffleMode();
            e.repeatMode = Playlist.RepeatMode.OFF;
            e.ownerClassName = getClass().getName();
            playlist = e.build();
            refreshList();
         }
      }
      else {
         // On recreation these flags already came from the bundle; only a fresh start recomputes
         // them while the manager is busy.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112759_track_types, R.array.Radio112759_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Shows refresh progress for an expansion still running; if the menu is not ready yet the
         // request is kept in progressWhenReady.
         if (Radio112759_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Makes the hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the text color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // pendingItem is written only when a lookup is running; its presence is what onCreate uses
      // to set resumeSaved.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view only while the dialog is shown;
      // otherwise trackInfoScrollY is not saved at all.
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Each start binds the audio service, registers the three local receivers and refreshes the
    * controls; onStop undoes each of these steps.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      // Guards against a second bind while one is pending or active; both flags are cleared only
      // in onStop.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
         // The same player type value is written to the intent here and to audioService.playerType
         // wherever this screen hands the service a playlist.
         intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The filter lists every broadcast AudioServiceReceiver branches on; a broadcast left out
      // here never reaches it.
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

      // The playlist manager reports load, expand, save and error results only through these
      // broadcasts, so this registration must be in place before its replies arrive.
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Does nothing until the service is bound and holds this playlist; onServiceConnected calls
      // it again once that is true.
      refreshPlaybackUi();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Stores the list scroll position, player state and current index each time the screen
      // leaves the foreground, so refreshList can restore them.
      savePlaylistPosition();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saves only expandable playlists, and only when the manager is not already saving or
      // expanding, so a running save or expansion is not overlapped by another one.
      if (playlistExpandable && !Radio112759_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }

      if (playbackSyncTask != null) {
         playbackSyncTask.cancel(true);
         playbackSyncTask = null;
      }

      // Unbinds even when the connection never arrived, so a pending bind does not outlive the
      // stopped screen.
      if (serviceBound || serviceBinding) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Stops blinking and leaves the time visible so the screen is not left with the text hidden.
      blinker.stop();
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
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

      // Clearing the cached title view makes the next refreshPlaybackUi read the now-playing text
      // again, since it only fetches it when this field is null.
      trackTitleView = null;
      seekBar = null;
      // Also clears progressWhenReady, so a progress request is not carried into the next menu
      // creation.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy()
   {
      // Cancels a running track-info lookup so its callback cannot show a dialog on a destroyed
      // screen.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // On return to a stopped screen, an expandable playlist is refreshed from the manager's last
      // status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit,
      // and any other status does nothing.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus prevStatus = Radio112759_PlaylistManager.readStatus(this);
         if (prevStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (prevStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor)
   {
      // -1 means no swatch color was found; the text colors are applied in either case.
      if (swatchRgb != -1) {
         toolbarColor = swatchRgb;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(titleTextColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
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
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio112759_activity_title);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Shared by all instances of this screen because the field is static.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   private static boolean enabledByDefault = true;

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is forced into the toolbar with a share icon; when sharing is off it is
      // removed.
      if (shareMenuEnabled) {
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

      // The refresh item is remembered so showRefreshAction and hideRefreshAction can expand and
      // collapse it later; a deferred progress request is applied now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Repeat choices fall back to the base class when there is no playlist; shuffle choices are
      // stored and then also passed to the base class.
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               // Stopping goes through a service start intent built from the bound service's own
               // action and class, so it needs the binding.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist == null) {
               return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
         case R.id.repeat_mode_single:
            if (playlist == null) {
               return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
         case R.id.repeat_mode_all:
            if (playlist == null) {
               return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(item);
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(item);
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // Saves the scroll position before expanding, since the new playlist replaces the list
            // and refreshList scrolls back to the saved position.
            savePlaylistPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.share: {
            String shareText = "";
            // The service's now-playing text is preferred, and a remote item's URI is appended.
            // Example: text "Morning Show" from a remote item gives the listening_to string with
            // "Morning Show", then a space and the URI.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem nowPlaying = audioService.getCurrentItem();
               if (nowPlaying != null && nowPlaying.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += nowPlaying.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = playlist.getCurrentItem();
               shareText = describeItem(currentItem);
            }
            // Falls back to naming the station picked by themeColor when nothing else produced
            // text.
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            break;
         }
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onClick(View view)
   {
      if (view == null) {
         return;
      }
      int id = view.getId();
      // Play hands the service this playlist and starts it at the playlist's current index, or 0
      // when there is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service plays this playlist it moves to the previous track itself; otherwise
         // only the local selection moves and the list is redrawn.
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next) {
         // Same split as previous: the service advances when it owns this playlist, otherwise only
         // the local index moves with a manual advance reason.
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggles between sequential and shuffle and shows a toast naming the new state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
         }
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
         Playlist.RepeatMode repeatMode = getRepeatMode();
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

   private void expandPlaylist()
   {
      // Starts an asynchronous expansion; the result arrives as PLAYLIST_EXPANDED or as an ERROR
      // broadcast with ERROR_EXPANDING.
      Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112759_PlaylistManager.class);
      // The playlist built here carries only path, source, modes and owner with no tracks; the
      // manager fills it from the resource arrays named in the extras.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio112759/radio_playlist_485542_504518_112759";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio112759_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112759_track_files);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112759_track_titles);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112759_track_descriptions);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112759_track_types);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112759_playlist.json");
      // Asks the manager to write the expanded list to the JSON file, which is why the
      // PLAYLIST_EXPANDED branch does not save it again.
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      showRefreshAction();
   }

   private void refreshList()
   {
      // Can run before the views exist, for example from a manager broadcast, so nothing is done
      // then.
      if (recyclerView == null) {
         return;
      }

      // The adapter is created on first use and only given the new playlist afterwards, so the
      // recycler keeps its adapter instance.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112759));
      }
      else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Uses the activity-private preferences written by savePlaylistPosition, not the named file
      // from getPrefs.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int pos = prefs.getInt(KEY_LIST_POS, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }

      // Repeats the auto-play rules from onServiceConnected for the case where the playlist
      // arrives after the service is already bound.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   private void setTrackTitle(String title)
   {
      // Recorded before the view lookup so the text survives even when the title view is missing.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String time)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause is shown only when playing and the service holds this playlist. Example: the service
      // playing another screen's list with playing true still shows Play here.
      boolean showPause = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0) {
         // One Toast is reused, so a rapid second message replaces the first instead of queueing
         // behind it.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void showRefreshAction()
   {
      // Expanding the action view shows refresh progress; before the menu exists the request is
      // kept in progressWhenReady for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   private void hideRefreshAction()
   {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Every entry uses the row position as its item id and an action-specific group id, which
      // onContextItemSelected decodes; invalid positions get no menu.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires telephony, since setRingtone refuses ringtones on
         // devices without it.
         if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions such as RecyclerView's NO_POSITION are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
   }

   private static String eventName()
   {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void playTrack(int position)
   {
      // The playlist index moves even when the service is not bound, so the list highlights the
      // choice before playback starts.
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // The item is looked up through the adapter; without an adapter or an item at that position
      // nothing is played.
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing text.
         trackTitleView = null;
         // The same play intent is used to bind, so a screen that lost its binding reconnects, and
         // onServiceConnected then refreshes the controls.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   private SharedPreferences getPrefs()
   {
      // A named preference file holding shuffle and repeat modes, separate from the
      // activity-private preferences used for list position.
      return getSharedPreferences(TAG, Context.MODE_PRIVATE);
   }

   private static final String TAG = "com.ixlevan.usaeasylistening.AudioActivity";
   /**
    * Keys in the activity-private preferences written by savePlaylistPosition; refreshList reads
    * only KEY_LIST_POS back.
    */
   private static final String KEY_LIST_POS = "listIndex";
   private static final String KEY_CUR_TRACK = "currentTrack";
   private static final String KEY_STATE = "playerState";
   private Playlist.ShuffleMode getShuffleMode()
   {
      // A stored name wins; Enum.valueOf throws IllegalArgumentException for a string that is not
      // a ShuffleMode constant and never returns null, so the fallbacks run only when nothing is
      // stored.
      String stored = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
      // Fallback order is the local playlist, then the service, then SEQUENTIAL.
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // Applied to both the local and the service playlist, which can be one object after
      // onServiceConnected adopts the service's copy.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // mode must be non-null because its name is stored; commit writes synchronously so
            // getShuffleMode sees it at once.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // The service is told through its setter while the local playlist's field is set directly;
      // the stored name is what getRepeatMode reads later.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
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

   private void savePlaylistPosition()
   {
      if (layoutManager != null) {
         // Saves the first fully visible row; NO_POSITION, for example with an empty list, is
         // stored as 0.
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(KEY_LIST_POS, pos);
               // Player state and current index are added only when a playlist exists; the scroll
               // position is always written.
               if (playlist != null) {
                  editor.putString(KEY_STATE, playlist.playerState.name());
                  editor.putInt(KEY_CUR_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Every broadcast is ignored unless the service holds this screen's playlist, so another
         // screen's playback never changes these controls.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
            intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
            // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf throws
            // for a null or unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
               case Playing:
                  // Playing restarts the progress loop through refreshPlaybackUi and stops the
                  // blink so the time stays visible.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               // Preparing shows the new title and resets the seek bar and time to zero before
               // positions arrive.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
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
               case Stopped:
                  // The seek bar is looked up here if needed so a stop always resets it to zero.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                  // A real title is cleared on stop, but the no_track placeholder is left in
                  // place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            // Redrawn after every state change so rows can reflect the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek position feeds both the seek bar and TimeFormatter, so both use the same
            // units.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else {
               int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; a real text arriving while the service is stopped is
            // blanked unless the current status is already no_track.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               title = "";
            }
            setTrackTitle(title);
         }
         else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
            // A non-null error message replaces the title line.
            String error = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, so it compares the service's list with the old
            // playlist; the new one is pushed to the service only when the service had none or
            // held the same playlist.
            boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            // The stored modes are read before the swap and reapplied, so the loaded file cannot
            // override the user's choices.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Radio112759_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setPlaylistForAudio(playlist);
               refreshList();
               // Written back through the manager right after loading.
               savePlaylistToFile();
               if (syncToService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();
               // As in onServiceConnected, a paused service on this playlist resumes the blinking
               // time.
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A load that produced nothing falls back to expanding from the resource arrays.
            expandPlaylist();
         }
         else if ("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same swap as after loading, without the save, because SAVE_AFTER_EXPANDING already
            // asked the manager to write the file.
            boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Radio112759_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setPlaylistForAudio(playlist);
               refreshList();
               if (syncToService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Refresh progress is hidden whether or not a playlist arrived.
            hideRefreshAction();
         }
         else if ("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only expansion errors stop the refresh progress; load and save errors leave the
            // screen as it is.
            String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Group ids tell onContextItemSelected which action was chosen, while the item id carries the
    * row position.
    */
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   /**
    * Carry the pending ringtone request and row position across the permission dialogs and the
    * settings screen; -1 means none is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      final int position = item.getItemId();
      // -1 marks entries this screen did not add, which go to the base class.
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId) {
         case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // Recording pendingItem before showing the progress dialog matters:
                  // onPrepareDialog starts the lookup for whatever pendingItem holds.
                  pendingItem = audioItem;
                  showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            break;
         case MENU_GROUP_RINGTONE:
            if (!ringtoneEnabled) {
               break;
            }
            // Without permission to write system settings, the user is first sent to that settings
            // screen; onActivityResult then continues with the storage permission.
            if (canWriteSettings()) {
               requestRingtonePermission(REQUEST_RINGTONE, position);
            }
            else {
               requestWriteSettingsPermission(REQUEST_RINGTONE, position);
            }
            break;
         case MENU_GROUP_NOTIFICATION:
            if (!notificationEnabled) {
               break;
            }
            if (canWriteSettings()) {
               requestRingtonePermission(REQUEST_NOTIFICATION, position);
            }
            else {
               requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
            }
            break;
         case MENU_GROUP_ALARM:
            if (!alarmEnabled) {
               break;
            }
            if (canWriteSettings()) {
               requestRingtonePermission(REQUEST_ALARM, position);
            }
            else {
               requestWriteSettingsPermission(REQUEST_ALARM, position);
            }
            break;
         case MENU_GROUP_SHARE: {
            if (!shareEnabled) {
               break;
            }
            Intent intent = null;
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // Falls back to the station name when the item has neither title nor URI.
                  String text = describeItem(audioItem);
                  if (text.length() == 0) {
                     text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
               }
               else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
               startActivity(intent);
            }
            break;
         }
         // The existing note covers the goal; only downloadable, non-live items qualify.
         case 11: {
            // download the track and play it when done
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Separate request codes from RequestCodes.next keep the load and play
                  // PendingIntents distinct, since the system reuses a PendingIntent whose request
                  // code and intent match an existing one.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112759_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                  }
                  // The play intent also carries a PendingIntent to reload the saved playlist file
                  // so the service can rebuild the list when it plays.
                  Intent loadIntent = Radio112759_PlaylistManager.createLoadIntent(this, "Radio112759_playlist.json");
                  playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  // Without a play PendingIntent the download is not started and an error toast is
                  // shown instead.
                  if (service == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent with auto-play extras.
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri, false, true, service);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", service);
                     startService(downloadIntent);
                  }
                  eventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case 12: {
            // download the track
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Download without auto-play, again preferring a direct call to a bound cache
                  // service.
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(audioItem.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                  startService(downloadIntent);
               }
            }
            break;
         }
         case 13: {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         case 14:
         case 15:
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case 18:
            if (audioService != null && playlist != null) {
               boolean updated = false;
               // When the row is playing, playback stops before its saved progress is reset to
               // zero; other rows only get the progress reset, and that needs the cache service.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  }
                  updated = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  updated = true;
               }
               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19: {
            // delete the downloaded file
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // Deletion prefers a bound cache service and otherwise sends a DELETE intent.
                  if (audioCacheService != null) {
                     audioCacheService.deleteFromCache(audioItem.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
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
    * Builds share text. Example: title "Song", no album, artist "Band", year "1999" gives "Song
    * (Band, 1999)"; a remote item then gets a space and its URI. Without a title the URI alone is
    * used, and the result is wrapped in listening_to or returned as an empty string.
    */
   private String describeItem(AudioItem item)
   {
      String title = "";
      if (item != null) {
         String name = item.title;
         if (name != null && name.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               name += " (";
               if (hasAlbum) {
                  name += album;
                  if (hasArtist) {
                     name += ", " + artist;
                  }
                  if (hasYear) {
                     name += ", " + year;
                  }
               }
               else if (hasArtist) {
                  name += artist;
                  if (hasYear) {
                     name += ", " + year;
                  }
               }
               else if (hasYear) {
                  name += year;
               }
               name += ")";
            }
            if (item.isRemote()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += item.uri;
            }
            title = name;
         }
         else if (item.uri != null && item.uri.length() > 0) {
            title = item.uri;
         }
      }
      return title.length() > 0 ? getString(R.string.listening_to, title) : "";
   }

   private boolean canWriteSettings()
   {
      // From API 23 writing system settings needs a separate grant; earlier versions always allow
      // it.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   /**
    * Request values double as runtime permission request codes that onRequestPermissionsResult
    * switches on.
    */
   private static final int REQUEST_RINGTONE = 1;
   private static final int REQUEST_NOTIFICATION = 2;
   private static final int REQUEST_ALARM = 3;

   /**
    * Type values passed to SetRingtoneService differ from the request values for alarms, 3 against
    * 4, so the request-to-type switches must not mix them up.
    */
   private static final int TYPE_RINGTONE = 1;
   private static final int TYPE_NOTIFICATION = 2;
   private static final int TYPE_ALARM = 4;

   private void requestWriteSettingsPermission(final int type, int position)
   {
      // Stored first so onActivityResult can resume the same request after the settings screen.
      pendingRequestCode = type;
      pendingRequestArg = position;

      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the settings page for this package; the result comes back to
                  // onActivityResult with REQUEST_WRITE_SETTINGS.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  // Declining or dismissing clears the pending request so a later settings result
                  // cannot replay it.
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      });
   }

   private void requestRingtonePermission(int type, int position)
   {
      pendingRequestCode = type;
      pendingRequestArg = position;

      // Without storage permission the system request is made, after a rationale dialog when the
      // platform asks for one; with it, the ringtone is set at once.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio112759.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // Maps request codes to ringtone types. Example: REQUEST_ALARM (3) becomes TYPE_ALARM
         // (4).
         switch (type) {
            case REQUEST_RINGTONE:
               setRingtone(position, TYPE_RINGTONE);
               break;
            case REQUEST_NOTIFICATION:
               setRingtone(position, TYPE_NOTIFICATION);
               break;
            case REQUEST_ALARM:
               setRingtone(position, TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }


   private void setRingtone(int position, int type)
   {
      // Checks run in order and each failure shows a toast and stops: storage not mounted, no
      // playlist, invalid row, live stream, and a ringtone on a device without telephony.
      String externalStorageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem audioItem = null;
      if (playlist.isValidIndex(position)) {
         audioItem = playlist.getItem(position);
      }

      if (audioItem == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (audioItem.type.isLiveStream()) {
         String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (!hasCellularPhone() && type == TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      // The work is handed to SetRingtoneService together with the item, the playlist folder and
      // the type.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   private String ringtoneTypeName(int type)
   {
      int stringResId;
      switch (type) {
         case TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
         case TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
         case TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
         default:
            // Only the three TYPE values are accepted; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringResId);
   }

   private boolean hasCellularPhone()
   {
      // Reports true unless TelephonyManager reports PHONE_TYPE_NONE; when the manager is
      // unavailable the result is still true.
      boolean tablet = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         tablet = false;
      }
      return tablet;
   }

   private void applyThemeColors(int color)
   {
      // -1 asks for the toolbar theme's text color; if no toolbar theme is found textColor keeps
      // its previous value.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            textColor = color;
         }
      }
      else {
         textColor = color;
      }
      secondaryTextColor = textColor;

      // The secondary color is derived from the chosen text color through the toolbar theme.
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
      }
      // Play, pause and stop icons are tinted with SRC_IN so only their opaque pixels take the
      // text color.
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(textColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(textColor);
      }
      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private final Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // Reschedules itself every 1000 ms only while the service reports playing, so the loop
         // ends on its own after pause or stop.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the service has no position; the time then reads 0:00.
               if (position != -1) {
                  // update the seek bar progress
                  seekBar.setProgress(position);
                  // update the current time display
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               // Without a seek bar the loop reschedules through currentTimeView, so that view
               // must exist on this path.
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   private void refreshPlaybackUi()
   {
      // if the currently playing audio is a track from the current playlist,
      // set things up to support seeking and progress display
      if (audioService != null && isPlayingCurrentPlaylist()) {
         // The title is fetched only when the cached title view was cleared, which playTrack and
         // onStop do.
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // Starts the one-second progress loop when playing and the time view exists.
            if (audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.postDelayed(progressRunnable, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private boolean isPlayingCurrentPlaylist()
   {
      // The single test for whether the service's playlist is this screen's; most UI updates
      // depend on it.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   // - Functions for restoring/saving the current playlist

   private void loadPlaylist(long maxAge)
   {
      // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
      // milliseconds.
      Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.action.LOAD", null, this, Radio112759_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112759_playlist.json");
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void savePlaylistToFile()
   {
      Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112759.PlaylistManager.action.SAVE", null, this, Radio112759_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112759_playlist.json");
      // The playlist is handed to the manager through a static setter before the SAVE intent
      // starts, so the service finds it when it runs.
      Radio112759_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode) {
         // The saved row position is used because the permission callback carries only the request
         // code.
         case REQUEST_RINGTONE: {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestArg, TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_NOTIFICATION: {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestArg, TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_ALARM: {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestArg, TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Pending state is cleared for every request code, including ones passed to the base class.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // After the settings screen the grant is checked again; if granted, the saved request
      // continues to the storage permission step.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestArg != -1) {
               requestRingtonePermission(pendingRequestCode, pendingRequestArg);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Kept apart from the ringtone request codes 1 to 3 so the settings result cannot be confused
    * with them.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener, which switches on the button value it receives.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok,listener)
         .setNegativeButton(android.R.string.cancel,listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState from
                  // restoring the dialog later.
                  showingTrackInfo = false;
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            };
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,okListener)
               .setOnCancelListener(cancelListener)
               .create();
            break;
         case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling aborts the lookup and removes the dialog so the next request
                  // creates it afresh.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });
            dialog = progressDialog;
            break;
         default:
            return super.onCreateDialog(id);
      }

      return dialog;
   }

   private static final int DIALOG_TRACK_INFO = 2;

   /**
    * Text shown by the track-info dialog; it is saved in the bundle so the dialog can be rebuilt
    * after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   int trackInfoScrollY;
   boolean showingTrackInfo;
   AudioItem pendingItem;
   TrackInfoTask pendingTask;

   void showTrackInfo(AudioItem audioItem, ListenerStats loadResult)
   {
      // Clearing these first marks the lookup as finished, so onDestroy and cancel have nothing
      // left to abort.
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         final ListenerStats result = loadResult;
         final AudioItem item = audioItem;
         // The dialog work is posted to the handler so it runs on the thread that created the
         // activity.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GET_TRACK_INFO);
               // Stats count only when non-null and not the empty instance. Example: station "Jazz
               // FM" with song "Tune" gives "Jazz FM", two line separators, then "Tune".
               if (result != null && result != ListenerStats.empty()) {
                  final String newline = System.getProperty("line.separator");
                  String title = result.getSongTitle();
                  if (title.length() > 0) {
                     trackInfoTitle = item.title + newline + newline + title;
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  title = "";
                  // A non-zero status is shown as online; the lines that follow hold listener
                  // counts and bitrate.
                  if (result.status != 0) {
                     title += getString(R.string.metadata_status_online) + newline;
                  }
                  else {
                     title += getString(R.string.metadata_status_offline) + newline;
                  }
                  title += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                  title += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                  title += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                  title += getString(R.string.metadata_bitrate, result.bitrate);
                  trackInfoShoutcast = title;
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always blank here, so onPrepareDialog hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // Showing DIALOG_TRACK_INFO runs onPrepareDialog, which copies these fields into
               // the view.
               showDialog(DIALOG_TRACK_INFO);
               differsFromLastBadHtml(item.uri);
            }
         });
      }
   }

   private static final int DIALOG_GET_TRACK_INFO = 3;

   private boolean differsFromLastBadHtml(String url)
   {
      // Returns false for a null URL and true when the URL differs from the last one whose lookup
      // failed.
      boolean result = false;
      if (url != null) {
         result = !url.equals(lastBadHtml);
      }
      return result;
   }

   /**
    * Written from the lookup's error callback and read elsewhere, so it is volatile.
    */
   volatile String lastBadHtml;

   private boolean cachedFileExists(String path)
   {
      // False without a bound cache service or a path; otherwise checks the file at the cache
      // service's path.
      return audioCacheService != null && path != null && path.length() > 0
         && new File(audioCacheService.getCachePath(path)).exists();
   }

   @Override
   protected void onPrepareDialog(int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each section is shown only when its text is non-empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
               TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               text = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               text = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               text = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null) {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll restore is posted so it runs after the dialog has been laid
                        // out.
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
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null) {
                     text.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_GET_TRACK_INFO:
            // Showing the progress dialog is what starts the lookup, and it works on whatever
            // pendingItem holds.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  // Live streams request listener stats unless the same URL failed last time; in
                  // that case the info is shown with empty stats and no new request is made.
                  if (differsFromLastBadHtml(audioItem.uri)) {
                     pendingItem = audioItem;
                     ListenerStatsTask.LoadCallback listener = new ListenerStatsTask.LoadCallback()
                     {
                        @Override
                        public void onLoaded(ListenerStats loadResult)
                        {
                           showTrackInfo(audioItem, loadResult);
                        }

                        @Override
                        public void onError(String url, int errorCode)
                        {
                           // Records the failing URL so the next request for it skips the network
                           // call.
                           lastBadHtml = audioItem.uri;
                        }
                     };
                     ListenerStatsTask task = new ListenerStatsTask(listener);
                     pendingTask = task;
                     task.execute(new String[]{audioItem.uri});
                  }
                  else {
                     // get the text without doing another request
                     showTrackInfo(audioItem, ListenerStats.empty());
                  }
               }
               else {
                  pendingItem = audioItem;
                  final TrackInfoCallback listener = new TrackInfoCallback()
                  {
                     // Assets and streams end the same way: the item's own title and description
                     // are shown with empty stats.
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        final ListenerStats loadResult = ListenerStats.empty();
                        showTrackInfo(audioItem, loadResult);
                     }
                  };

                  if (audioItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     pendingTask = task;

                     try {
                        String uriStr = audioItem.uri;
                        // Asset paths get the playlist folder prefix. Example: folder
                        // "Radio112759" and uri "a.mp3" open "Radio112759/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                           uriStr = folder + "/" + uriStr;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uriStr)});
                     }
                     catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 showTrackInfo(audioItem, ListenerStats.empty());
                              }
                           });
                        }
                     }
                  }
                  else {
                     StreamInfoTask task = new StreamInfoTask(listener);
                     pendingTask = task;
                     task.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else if (handler != null) {
               // Without a pending item the progress dialog is removed on the next handler turn.
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               });
            }
            break;
         default:
            break;
      }
   }

   /**
    * Hands a new playlist to the service while carrying over the playing track. Example: the
    * service plays a URI at index 4 of its old list that matches; index 4 is kept. If it does not
    * match, the item is looked up in the new list by item and then by URI.
    */
   private void setPlaylistForAudio(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            Playlist.prepare();
            if (!currentPlaylist.equals((Object) playlist)) {
               // A service holding a different playlist is left untouched.
               if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // carry the track being played over into the new playlist
               int index = currentPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem nowPlaying = audioService.getCurrentItem();
                  if (nowPlaying != null) {
                     index = newPlaylist.indexOf(nowPlaying);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(nowPlaying.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index that is not found stays -1 and is not applied.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's current playback state.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private Playlist.RepeatMode repeatModeNone()
   {
      return Playlist.RepeatMode.OFF;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      String stored = getPrefs().getString("REPEAT_MODE", null);
      // Falls back to OFF when nothing is stored; an unknown stored name makes Enum.valueOf throw.
      return stored != null ? Playlist.RepeatMode.valueOf(stored) : repeatModeNone();
   }

   /**
    * Reconciles the cache entries of every playlist item with the files on disk and the service's
    * playback, and redraws the list when anything changed. activity has no constructor and must be
    * assigned before execute, since doInBackground dereferences it.
    */
   final class PlaybackSyncTask extends AsyncTask<Object, Object, Object>
   {
      Radio112759 activity;

      @Override
      protected Object doInBackground(Object... objects)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem playing = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // The loop checks isCancelled on each item so onStop's cancel ends it early.
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String mediaId = item.uri;
                     boolean itemPlaying = item.isSameAs(playing);
                     if (activity.audioCacheService.hasEntry(mediaId)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaId);
                        // Entries flagged as downloaded lose the flag when caching is off or the
                        // file is gone; DOWNLOADED entries without the flag gain it when the file
                        // exists and drop to NONE otherwise.
                        if (cacheItem.downloaded) {
                           if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(mediaId, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(mediaId, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading when auto-download is enabled, but only
                        // for downloadable, non-live items.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                           && (!playlistMatch || !itemPlaying)) {
                           activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item mirrors the service: STREAMING or PLAYING while playing,
                     // PAUSED when paused, and no change in any other state.
                     if (playlistMatch && itemPlaying) {
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           state = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(mediaId, state);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a bound audio service only the file checks run.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String mediaId = item.uri;
                     if (activity.audioCacheService.hasEntry(mediaId)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaId);
                        if (cacheItem.downloaded) {
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(mediaId, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(mediaId, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
         }
         return new Boolean(changed);
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         // A cancelled task never touches the list, even if it finished its work.
         if (!isCancelled()) {
            if (changed.booleanValue() && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

    /**
     * Clears the lookup markers, as showTrackInfo does at its start.
     */
    void resetTrackInfo()  { pendingTask = null; pendingItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
