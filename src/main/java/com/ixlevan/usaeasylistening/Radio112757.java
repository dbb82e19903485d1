/*
 * Shows one radio playlist in a list and drives playback through a bound AudioService, keeping the
 * play/pause buttons, title and elapsed-time views in step with that service. The playlist is
 * either built directly from the Radio112757 resource arrays or, when expandable, loaded from or
 * expanded into Radio112757_playlist.json by Radio112757_PlaylistManager. PlaylistManagerReceiver
 * turns the manager's broadcasts into a new playlist instance that is also handed to the service.
 * AudioServiceReceiver updates the controls from service broadcasts, but only while the service
 * holds a playlist matching this one. Each row's context menu starts a track info lookup
 * (ListenerStatsTask, AssetInfoTask or StreamInfoTask behind dialog 3, then dialog 2), sharing,
 * sound setting after permission checks, or cache actions. Binding and receiver registration
 * mainly happen in onStart and are undone in onStop.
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
 * Serves as its own click listener for the music control buttons, and as the item click and
 * context menu listener that AudioListAdapter calls back for every row, so taps and long presses
 * on rows arrive here as positions.
 */
public class Radio112757 extends AndromoActivity implements

  // click listener for the music control buttons
  View.OnClickListener,

  // custom adapter subscribes to these listeners
  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

  /**
   * Returned as the analytics activity type, and lowercased by getEventName, which gives
   * "radio_event".
   */
  private static final String EVENT_BASE = "Radio";
  private static boolean rotationEnabled = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * The playlist behind the list. It stays null until onCreate builds it or
   * PlaylistManagerReceiver delivers one, and it is replaced by the service's instance in
   * onServiceConnected when both describe the same playlist, so code that needs it should read the
   * field fresh rather than keep an old reference.
   */
  private Playlist playlist;

  // resource id of the fallback station name
  int fallbackNameRes = -1;
  /**
   * True when the resource arrays describe a playlist that has to be loaded or expanded by
   * Radio112757_PlaylistManager instead of built in place. It decides whether onStop saves the
   * playlist file and whether onRestart re-checks the manager's status, and it survives recreation
   * under the PlaylistIsExpandable key.
   */
  private boolean playlistExpandable;

  private int toolbarColor;
  /**
   * Both defaults are white with alpha 0xdf; applyColorScheme overwrites them, from the theme in
   * onCreate and from the swatch in onToolbarSwatchReady.
   */
  private int toolbarTextColor = 0xdfffffff;
  private int toolbarDisplayColor = 0xdfffffff;

  // broadcast manager
  private LocalBroadcastManager broadcastManager;

  // service objects
  private AudioService audioService;
  /**
   * Non-null only after cacheServiceConnection has connected. While it is null, the cache actions
   * in onContextItemSelected send intents to AudioCacheService instead, and isCachedFilePresent
   * reports every file as absent.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so a
   * non-null value means it is currently registered with broadcastManager.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private PlaylistLoader loadingStatus;

  /**
   * serviceBound is true from onServiceConnected until unbinding or disconnection. serviceStarting
   * covers the gap after bindService has been called but before the connection arrives, so onStart
   * does not bind a second time and onStop unbinds in either state.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  private boolean serviceStarting = false;
  /**
   * showToast reuses this single instance and only changes its text, so quick shuffle or repeat
   * taps update one toast rather than queueing several.
   */
  private Toast toast = null;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Cleared in onStop and after playTrackAt starts playback. syncPlaybackUi writes the service's
   * now-playing text only while this is null, so clearing it forces the next sync to refresh the
   * title.
   */
  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * These flags gate both the context menu entries and their handlers. With the values set here,
   * the menu offers track info and share but not the ringtone, notification or alarm entries.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * When true, the share action is pinned to the toolbar with its icon; when false,
   * onCreateOptionsMenu removes the item.
   */
  private boolean showShareAction = true;
  private AudioCacheSyncTask cacheTask;

  // permissions
  private int pendingPermissionAction = -1;
  /**
   * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting on
   * a permission; requestAndSetSound stores the row position in pendingPermissionType. -1 in
   * either means nothing is pending, and every grant, refusal or cancel path resets both.
   */
  private int pendingPermissionType = -1;

  // For showing track's details
  private View trackInfoView;
  /**
   * Vertical offset of the details dialog's scroll view. It is captured in onSaveInstanceState,
   * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for each new lookup, so a
   * fresh dialog starts at the top.
   */
  int trackInfoScrollY;
  /**
   * Content for the details dialog, filled by showTrackInfo and saved in onSaveInstanceState so
   * the dialog can be refilled after recreation. In onPrepareDialog a null or empty field hides
   * its section, except the title, which falls back to a placeholder string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while dialog 3 is up; null when no lookup is running. It
   * is saved as a Parcelable under GettingTrackInfo, so a restored dialog 3 can start the lookup
   * again in onPrepareDialog.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task, kept so that cancelling dialog 3 or onDestroy can cancel it;
   * showTrackInfo and the error paths set it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Holds the stream uri whose listener stats lookup last failed. isDifferentFromBadHtml compares
   * against it, so the same station is not queried again and a dialog without stats is shown
   * instead. Being volatile, a write made by a task callback on another thread is visible to the
   * UI thread.
   */
  volatile String lastBadHtml;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True only for a fresh launch that did not come from the notification. It is consumed (set
   * false) by whichever of onServiceConnected or refreshTrackList first sees both a playlist and a
   * connected service, so autoplay happens at most once per launch.
   */
  private boolean autoPlayOnStart;
  private boolean configChanging;

  // For maintaining scroll position
  protected RecyclerView recyclerView;
  /**
   * layoutManager is also used to save the first fully visible row in savePlaybackPosition and to
   * scroll back to it in refreshTrackList.
   */
  protected LinearLayoutManager layoutManager;

  // for displaying progress icon and managing service connection
  private MenuItem refreshMenuItem;
  /**
   * refreshProgressShown means the refresh spinner is wanted but the menu item did not exist yet;
   * onCreateOptionsMenu replays showRefreshProgress when it is set. needRefreshAction decides
   * whether the refresh item appears in the menu at all.
   */
  private boolean refreshProgressShown;
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should show content. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog fills the view only when it is set; it is saved so an open dialog can be
   * refilled after recreation.
   */
  boolean showingTrackInfo;

  // dialog ids
  private static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * The same literal ids 2 and 3 are used by the track info helper classes, so these values must
   * not change on one side only.
   */
  private static final int GETTING_INFO_DIALOG_ID = 3;

  /**
   * Created without a Looper argument while the activity is constructed, so it binds to the main
   * thread's looper and the runnables posted from task callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  // text view blinker
  private boolean textBlinkVisible = false;
  /**
   * Each run flips timeCurrentView between visible and invisible. The first run hides it, because
   * textBlinkVisible starts false. Every place that stops the blinker sets the view back to
   * VISIBLE so it is not left hidden.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        textBlinkVisible = !textBlinkVisible;
      }
    }
  });

  private int lastRotation = -1;
  /**
   * Row index from the AutoPlayTrack intent extra, or -1 when absent. It takes precedence over
   * autoPlayOnStart, and both are cleared after one attempt.
   */
  private int autoPlayTrack = -1;

  // status text
  private String statusText;

  // seekbar
  private SeekBar progressSeekBar;
  /**
   * Polls the service's position and reschedules itself one second later only while the service
   * reports isPlaying, so a pause or stop ends the loop by itself. A position of -1 means none is
   * known and shows 0:00. Without a seek bar, it reschedules on timeCurrentView instead.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (progressSeekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            progressSeekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            progressSeekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  // audio service binder
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef; every later use in this method checks
      // audioService for null first.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // sync UI
      syncPlaybackUi();

      // After reconnecting to a paused service that holds this playlist, the elapsed-time blink
      // resumes, as it would on a Paused broadcast.
      if (audioService != null
        && isPlayingThisPlaylist()
        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

        if (blinkController != null) {
          blinkController.start();
        }
      }

      // sync playlist (use service's instance instead of deserialized instance)
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist == null || servicePlaylist.size() == 0) {

          // service's playlist is not set or is empty - initialize with our playlist
          audioService.setPlaylist(playlist);
          // Each path here that hands the service a playlist also sets playerType to 3 and turns
          // off the service's own auto play, so any start comes from the autoplay logic below.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

        } else if (playlist.isSamePlaylist(servicePlaylist)) {

          // same playlist
          playlist = servicePlaylist;

          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          // The service's instance is adopted, and the adapter is pointed at it too, so the list
          // and the service show and change one shared object.
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay only starts when the service is idle: stopped, or paused on a different
        // playlist. Example: a service paused on this same playlist gives false, so reopening the
        // screen does not restart the track.
        boolean canAutoPlay = audioService.isStopped()
          || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // The requests are cleared whether or not playback starts. If playlist is still null when
        // the service connects, this block is skipped and the requests stay pending for
        // refreshTrackList.
        if (autoPlayTrack >= 0) {

          // if requested, autoplay specified track
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;

        } else if (autoPlayOnStart) {

          // if requested, autoplay first track
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag changes; audioService keeps its last reference until onDestroy nulls
      // it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service switches to the shared audio_cache.dat before merging, so the entries
      // from Radio112757_cache.dat land in the shared file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // switch to the shared cache file
      audioCacheService.switchToFile("audio_cache.dat");

      // merge any cache entries from the activity's own cache
      audioCacheService.mergeAndDelete("Radio112757_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      loadingStatus = null;
    }
  };

  //
  // ActivityBase methods
  //

  @Override
  protected boolean getHandleCustomWindowColor() {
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
  protected void onToolbarSwatchReady(int swatchRgb,
                                      int swatchTextRgb) {

    // An opaque white swatch (0xffffffff) is ignored for the controls' background, which keeps its
    // layout colour; the swatch text colour is applied in either case.
    if (swatchRgb != 0xffffffff) {
      toolbarColor = swatchRgb;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorScheme(swatchTextRgb);
  }

  //
  // AndromoActivity methods
  //

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys that onCreate reads back; the key strings on both sides must match exactly,
   * for example LastBad7Html and StartProgressWhenActionReady.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {

      // we're about to get track info - store in state
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // to preserve track info scroll position
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The live scroll offset is also copied into trackInfoScrollY, so the value saved and the
        // value a later onPrepareDialog restores agree.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // save track info fields
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // refreshProgressShown is stored under StartProgressWhenActionReady: after recreation the
    // refresh menu item does not exist yet, so the restored flag makes onCreateOptionsMenu start
    // the spinner once the menu is built.
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * The order matters. The controls and list are set up before the saved state is read, because
   * setTrackTitleText needs the title view. showingTrackInfo and pendingTrackItem are restored
   * before the cache age for loadPlaylistFromCache is chosen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // set the activity title
    super.setToolbarTitle(R.string.Radio112757_activity_title);

    // music controls
    ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
    // The radio_controls layout replaces the music_controls stub.
    if (placeholder != null) {
      placeholder.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, which leaves the inflated root with the id it has in its own layout.
      placeholder.setInflatedId(-1);
      if (placeholder.inflate() == null) {

        // problem inflating selected layout - don't show layout
        placeholder.setVisibility(View.GONE);
      }
    }

    // controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Each button is looked up only if not cached yet and wired only if found, so a controls
    // layout without one of them is tolerated.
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

    // track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's own size does not depend on its contents, which lets adapter updates skip a full
    // relayout of the RecyclerView.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // station names
    if (fallbackNameRes == -1) {
      // Resolved once; sharing falls back to the station name for this resource when nothing is
      // playing or selected.
      fallbackNameRes = StationNames.getDefaultId(this);
    }

    // restore state
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A non-null item means a lookup was under way when the state was saved.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restoring the status text now puts the last title on screen before the service reconnects
      // and syncs it.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // get track to autoplay (if requested; defaults to -1)
    boolean launchedByNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Both extras have defaults, so a plain launch gives autoPlayTrack -1 and
      // launchedByNotification false.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      launchedByNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // if not restoring from saved state, autoplay first track
    autoPlayOnStart = (savedInstanceState == null && !launchedByNotification);

    // see if playlist is being loaded or expanding
    if (!Radio112757_PlaylistManager.isLoading(this)) {

      // initialize playlist
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio112757_track_types,
        R.array.Radio112757_track_files);

      // With the details dialog open or a lookup pending, the cache is loaded with a maximum age
      // of 0; otherwise the age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. The result arrives
      // later as a manager broadcast.
      if (playlistExpandable) {

        // need to load or expand playlist
        needRefreshAction = true;

        // try to load playlist
        loadPlaylistFromCache((showingTrackInfo || pendingTrackItem != null)
          ? 0 : DateUtils.DAY_IN_MILLIS);

      } else {
        // load playlist directly
        Playlist.PlaylistExpander playlistExpander =
          new Playlist.PlaylistExpander(this);

        // These settings mirror the ones in expandPlaylist, so both routes build playlists with
        // the same path, source, modes and owner class.
        playlistExpander.path = "Radio112757/radio_playlist_485542_504518_112757";
        Playlist.PlaylistExpander trackExpander = playlistExpander
          .addTracks(this,
            R.array.Radio112757_track_files,
            R.array.Radio112757_track_titles,
            R.array.Radio112757_track_descriptions,
            R.array.Radio112757_track_types);

        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.ownerClassName = getClass().getName();

        playlist = trackExpander.build();

        // audioService is still null in onCreate, because it is only set in onServiceConnected
        // after onStart binds, so any autoplay here is left to onServiceConnected.
        refreshTrackList();
      }

    } else {

      // playlist is being loaded, expanded, or saved
      if (savedInstanceState == null) {
        // The manager is already busy, so no new load is started and playlist stays null until its
        // broadcast arrives. Only a fresh start recomputes the expandable flags; after recreation
        // the saved values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio112757_track_types,
          R.array.Radio112757_track_files);
      }

      // restore progress indicators
      if (Radio112757_PlaylistManager.isExpanding(this)) {
        // An expansion in progress restarts the spinner; if the menu does not exist yet, the flag
        // defers it to onCreateOptionsMenu.
        showRefreshProgress();
      }
    }

    // set volume controls to music/video
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load ads
    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adView);

    // initialize rotation tracker
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyColorScheme to take the text colour from the toolbar theme instead of a
    // swatch.
    applyColorScheme(-1);
  }


  /**
   * Builds each managed dialog; its content is filled in onPrepareDialog, which runs on every
   * showDialog. Dialog 3 is closed with removeDialog, which also drops it from the managed set, so
   * the next showDialog(3) builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog and onSaveInstanceState read its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {

              // Both OK and cancel clear the flag, so a closed dialog is not saved as showing.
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

      case GETTING_INFO_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the task and clears pendingTrackItem, so a later
        // recreation does not restart the lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {

            // cancel track info download
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * For dialog 2, copies the track info fields into the view. For dialog 3, starts the lookup for
   * pendingTrackItem and returns at once; the task callbacks later close dialog 3 and open dialog
   * 2 through showTrackInfo, or show an error toast.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_ID) {
      // Nothing is filled when showingTrackInfo is false or the view was never inflated.
      if (showingTrackInfo && trackInfoView != null) {

        // title (always visible)
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // Unlike the optional sections, an empty or null title does not hide; it shows the
          // track_has_no_title string.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // artist (optional)
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // The same pattern repeats for album, year, shoutcast and description: non-empty text
        // shows the heading, divider line and text, while null or "" sets all three to GONE, so no
        // empty gap is left.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            contentTextView.setText(trackInfoArtist);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        // album (optional)
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            contentTextView.setText(trackInfoAlbum);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        // year (optional)
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            contentTextView.setText(trackInfoYear);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        // shoutcast (optional)
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            contentTextView.setText(trackInfoShoutcast);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        // description (optional)
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {

            contentTextView.setText(trackInfoDescription);
            contentTextView.setVisibility(View.VISIBLE);

            // restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Only the description branch restores the scroll. The scrollTo is posted, so it
              // runs after this prepare pass, once the new text is in the view.
              scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GETTING_INFO_DIALOG_ID) {
      // Copied into a final local so the anonymous callbacks keep this item even if
      // pendingTrackItem is later changed or cleared.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem == null) {

        // nothing to look up - close the progress dialog
        if (uiHandler != null) {
          // The removal is posted, so it happens after the current showDialog call has returned.
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GETTING_INFO_DIALOG_ID);
            }
          });
        }
        return;
      }

      // is this a live stream?
      if (trackItem.type.isLiveStream()) {

        // Live streams get listener stats instead of file tags. A uri equal to lastBadHtml, or a
        // null uri, skips the request and shows the dialog with ListenerStats.empty(), which
        // showTrackInfo treats as no stats.
        if (isDifferentFromBadHtml(trackItem.uri)) {

          // station info response
          ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {

            @Override
            public void onLoaded(
                                     final ListenerStats radioStats) {
              final AudioItem item = trackItem;
              showTrackInfo(item, radioStats);
            }

            @Override
            public void onError(final String url,
                                     final int errorCode) {
                                         final AudioItem item = trackItem;

              // don't request this station's info again until it changes
              lastBadHtml = item.uri;

              trackInfoTask = null;
              pendingTrackItem = null;

              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {

                    removeDialog(GETTING_INFO_DIALOG_ID);

                    Toast.makeText(Radio112757.this,
                      getString(R.string.error_getting_track_info),
                      Toast.LENGTH_LONG)
                      .show();
                  }
                });
              }
            }
          };

          // start task to download station info
          pendingTrackItem = trackItem;
          ListenerStatsTask stationTask = new ListenerStatsTask(callback);
          // Stored so that cancelling dialog 3 can cancel the download.
          trackInfoTask = stationTask;
          stationTask.execute(new String[]{trackItem.uri});

        } else {

          // skip station info request if failed before
          showTrackInfo(trackItem, ListenerStats.empty());
        }
        return;
      }

      pendingTrackItem = trackItem;

      // track info response
      final TrackInfoCallback callback = new TrackInfoCallback() {

        // Success goes through showTrackInfo with ListenerStats.empty(), the same path as a
        // skipped station lookup, so the dialog gets the item's title and description.
        @Override
        public void onTrackInfo(final TrackInfo info) {
          final AudioItem item = trackItem;
          showTrackInfo(item, ListenerStats.empty());
        }

        public void onInfoError(final AudioItem item,
                                final Exception exception) {

          trackInfoTask = null;
          pendingTrackItem = null;

          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {

                removeDialog(GETTING_INFO_DIALOG_ID);

                Toast.makeText(Radio112757.this,
                  getString(R.string.error_getting_track_info),
                  Toast.LENGTH_LONG)
                  .show();
              }
            });
          }
        }
      };

      if (trackItem.isAsset()) {

        // start task to read track info from the bundled asset
        AssetInfoTask assetTask = new AssetInfoTask(callback);
        trackInfoTask = assetTask;
        try {
          String path = trackItem.uri;
          // When the folder is set the asset path is prefixed with it, e.g. folder "audio" and uri
          // "a.mp3" give "audio/a.mp3".
          String folder = playlist != null ? playlist.folder : null;
          String assetPath = (folder != null && !"".equals(folder))
            ? folder + "/" + path
            : path;

          // openFd throws an IOException (FileNotFoundException) when the asset is missing or
          // stored compressed, which lands in the catch below.
          assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

        } catch (IOException ioe) {
          ioe.printStackTrace();

          // Both fields are cleared, so a later recreation does not retry the failed asset.
          trackInfoTask = null;
          pendingTrackItem = null;
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {

                removeDialog(GETTING_INFO_DIALOG_ID);

                Toast.makeText(Radio112757.this,
                  getString(R.string.unable_to_show_track_info_no_local_file),
                  Toast.LENGTH_LONG)
                  .show();
              }
            });
          }
        }
        return;
      }

      // start task to download media file
      StreamInfoTask streamTask = new StreamInfoTask(callback);
      // Remaining items are handed to StreamInfoTask with their uri; the same callback reports
      // success or failure.
      trackInfoTask = streamTask;
      streamTask.execute(new String[]{trackItem.uri});
    }
  }

  /**
   * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsPermission.
   * On return, the pending sound action is retried if the grant is now present, otherwise it is
   * forgotten.
   */
  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {

    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both values must still be set; -1 in either means the request was already abandoned from
        // the dialog.
        if (pendingPermissionAction != -1 && pendingPermissionType != -1) {
          requestAndSetSound(pendingPermissionAction, pendingPermissionType);
        }
      } else {

        // clear pending action
        pendingPermissionAction = -1;
        pendingPermissionType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  //
  // View.OnClickListener methods
  //

  @Override
  public void onClick(View v) {
    // Play sends the whole playlist and its current index to the service through a PLAY intent.
    // Pause and stop use the service's own action strings. Prev and next go through the service
    // only while it holds this playlist; otherwise they just move the local index and redraw the
    // list.
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {

        // live streaming
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());

        // Without a playlist the service is told to play index 0.
        intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX",
          (playlist != null) ? playlist.getCurrentIndex() : 0);

        intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
          null,
          this,
          audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
          null,
          this,
          audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {

        // remain connected by performing prev via service
        Intent intent = new Intent(audioService.getPreviousAction(),
          null,
          this,
          audioService.getClass());
        startService(intent);
      } else {

        // no service connection - act on our playlist
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {

        // remain connected by performing next via service
        Intent intent = new Intent(audioService.getNextAction(),
          null,
          this,
          audioService.getClass());
        startService(intent);
      } else {

        // no service connection - act on our playlist
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes. setShuffleMode writes the new mode to both
      // playlists and to the PLAYLIST_MODE preference.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
      // current mode counts as OFF, so a tap selects ONE_TRACK.
      switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

  //
  // TrackListAdapter.OnItemClickListener methods
  //

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  //
  // TrackListAdapter.OnItemContextMenuListener methods
  //

  @Override
  public void onCreateItemContextMenu(ContextMenu menu,
                                      int position) {

    // context menu for list item
    if (playlist != null && playlist.isValidIndex(position)) {

      // title
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row position; onContextItemSelected decodes both.
        // Info is offered only for rows with an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // ring tone (if enabled)
      if (ringtoneEnabled && hasCellularRadio()) {
        // The ringtone entry also needs a phone radio, which hasCellularRadio checks.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      // notification sound (if enabled)
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      // alarm sound (if enabled)
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      // share (if enabled)
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  //
  // Activity menu methods
  //

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // With showShareAction set, the share item is forced into the action bar with the share icon.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {

        // show this action always in action bar (where available)
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {

      // remove option
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressShown) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    // This item shows no_current_track in any case.
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;

    } else if (id == R.id.refresh) {
      // The list position is saved first, so refreshTrackList can scroll back to it when the
      // expanded playlist arrives.
      savePlaybackPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
          null,
          this,
          audioService.getClass());
        startService(intent);
      }
      handled = true;

    } else if (id == R.id.shuffle_mode_on) {
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
    } else if (id == R.id.share) {
      // The message is built in order of preference: the service's now-playing text plus the
      // remote uri, then the selected row's text, then the fallback station name.
      String message = "";

      // share the currently playing song information
      if (audioService != null && audioService.hasTrack()) {

        // using service
        String title = audioService.getNowPlayingText();
        if (title != null
          && title.length() > 0
          && !title.equals(getString(R.string.no_track))) {

          message = getString(R.string.listening_to, title);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {

        // not playing
        message = getNowPlayingText(playlist.getCurrentItem());
      }

      // if nothing playing or selected, send message about activity itself
      if (message.length() == 0 || message.equals(getString(R.string.listening_to, ""))) {
        // listening_to with an empty argument is what an empty title produces, so it is treated
        // like no message and replaced by the station name.
        message = getString(R.string.listening_to,
          StationNames.getName(this, fallbackNameRes));
      }

      // start chooser
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
      handled = true;
    }
    return (handled) ? true : (super.onOptionsItemSelected(item)) ? true : false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    if (itemId != -1) {

      // context item selected
      int groupId = item.getGroupId();
      // Groups 1 to 6 are the entries from onCreateItemContextMenu; other group ids are handled in
      // the default branch.
      switch (groupId) {
        case 1:
          // set as ring tone
          if (ringtoneEnabled) {
            // Setting a system sound needs the write-settings grant. Without it,
            // requestWriteSettingsPermission sends the user to the system screen first, and
            // onActivityResult resumes with requestAndSetSound.
            if (canWriteSettings()) {
              requestAndSetSound(1, itemId);
            } else {

              // request permission
              requestWriteSettingsPermission(1, itemId);
            }
            return true;
          }
          break;
        case 2:
          // set as notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestAndSetSound(2, itemId);
            } else {

              // request permission
              requestWriteSettingsPermission(2, itemId);
            }
            return true;
          }
          break;
        case 3:
          // set as alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestAndSetSound(3, itemId);
            } else {

              // request permission
              requestWriteSettingsPermission(3, itemId);
            }
            return true;
          }
          break;
        case 4:
          // share link to stream
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null) {

                // common "listening to " message
                String message = getNowPlayingText(item1);
                // The wrapper from getNowPlayingText applies, so compare against an empty wrapped text.
                if (message.equals(getString(R.string.listening_to, ""))) {
                  message = getString(R.string.listening_to,
                    StationNames.getName(this, fallbackNameRes));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // start chooser
            if (sendIntent != null) {
              startActivity(sendIntent);
              return true;
            }
          }
          break;

        case 6:
          // get and show track info
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(itemId);
            if (item1 != null) {
              item1.type.isLiveStream();
              // pendingTrackItem must be set before showDialog: onPrepareDialog reads it to choose
              // the lookup, and it closes dialog 3 right away when the field is null.
              pendingTrackItem = item1;
              showDialog(GETTING_INFO_DIALOG_ID);
            }
          }
          break;

        default:
          switch (groupId) {
            case 11:
              // download and start playing selected track
              if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                // Only downloadable items that are not live streams can be cached and played from
                // the cache.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // A new request code per call keeps each PendingIntent separate. With flags 0,
                  // an earlier matching PendingIntent would be returned with its old extras, such
                  // as a previous TRACK_INDEX.
                  final int DOWNLOAD_START_ACTION = RequestCodes.next();
                  Playlist playlistCopy = playlist;
                  String async_name = audioItem.title;

                  // create start intent
                  Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);

                  // add playlist id to this intent
                  if (playlistCopy != null) {
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", playlistCopy.id);
                  }
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio112757_PlaylistManager.getPrefix());

                  // add track title to this intent
                  if (async_name != null && !async_name.isEmpty()) {
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", async_name);
                  }

                  // add the load intent for reloading the playlist if necessary
                  Intent loadIntent = Radio112757_PlaylistManager.createLoadIntent(this,
                    "Radio112757_playlist.json");
                  intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, DOWNLOAD_START_ACTION, intent, 0);
                  if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }

                  // start download/playback
                  if (audioCacheService != null) {
                    // The bound service takes the download directly. Otherwise the same request
                    // goes to AudioCacheService as a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                    // AUTOPLAY_INTENT extras.
                    audioCacheService.download(audioItem.uri,
                      false,
                      true, // autoplay
                      pendingIntent);
                  } else {

                    // direct service call to start download/playback
                    Intent cacheIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI",
                      audioItem.uri);

                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY",
                      true);

                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT",
                      pendingIntent);

                    startService(cacheIntent);
                  }
                  break;
                }
              }
              return true;

            case 12:
              // download audio file
              if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  final String fromUri = audioItem.uri;

                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(fromUri);
                  } else {

                    // direct service call
                    Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                    downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                  }
                }
              }
              return true;

            case 13:
              // cancel current download (if any)
              if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
                }
              }
              return true;

            case 14:
            case 15:
              playTrackAt(itemId);
              break;

            case 16:
              // pause current playback (if playing this track)
              if (audioService != null && playlist != null) {
                // Pause, stop and reset act only when the service holds this playlist and this row
                // is its current index; otherwise no command is sent.
                boolean isPlayingAudioFromThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId));

                if (isPlayingAudioFromThisPlaylist) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                  startService(intent);
                }
              }
              return true;

            case 17:
              // stop current playback (if playing this track)
              if (audioService != null && playlist != null) {
                boolean isPlayingAudioFromThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId));

                if (isPlayingAudioFromThisPlaylist) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                  startService(intent);
                }
              }
              return true;

            // Resets the row's stored progress to 0, first stopping playback if this row is the
            // one playing, and redraws the list when anything changed. Without the cache service,
            // a non-playing row is left as it is.
            case 18:
              if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean isPlayingAudioFromThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId));

                if (isPlayingAudioFromThisPlaylist) {

                  // cancel playback
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                  }
                  changed = true;
                } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                  changed = true;
                }

                if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              return true;

            case 19:
              // delete audio from cache
              if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {

                  final String fromUri = audioItem.uri;

                  if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(fromUri);
                  } else {

                    // direct service call
                    Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                    deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
                    startService(deleteIntent);
                  }
                }
              }
              return true;

            default:
              return super.onContextItemSelected(item);
          }

          // Only the breaks in case 11 (after a download request), 14 and 15 reach these analytics
          // calls; the other inner cases return first.
          getEventName();
          getActivityTitleForAnalytics();
          break;
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The request code is the sound action passed to requestPermissions (1 ringtone, 2 notification,
   * 3 alarm), and pendingPermissionType supplies the row. The pending pair is cleared afterwards
   * whatever the result, including for codes handled by super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // clear pending action
    pendingPermissionAction = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // save last position in list and scrolling
    savePlaybackPosition();

    // no longer changing configuration
    configChanging = false;
  }

  //
  // Activity lifecycle methods
  //

  @Override
  protected void onStop() {
    // Undoes onStart. It unbinds from the audio service, unregisters the three receivers and drops
    // the views that depend on the service, so broadcasts no longer reach a stopped activity.
    super.onStop();

    if (playlistExpandable) {

      // save the playlist unless the playlist manager is busy with it
      if (!Radio112757_PlaylistManager.isSaving(this)) {
        savePlaylistFile();
      }
    }

    // ask cache task to stop if it is working
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind from the service
    if (serviceBound || serviceStarting) {
      // Unbinding while serviceStarting is set also covers a bind whose connection has not arrived
      // yet.
      this.unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    // stop blinking
    blinkController.stop();
    if (timeCurrentView != null) {
      // The blinker may have left the time hidden, so it is made visible again.
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    // unregister receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // clear references to service-dependent views
    trackTitleView = null;
    // Both views are looked up again on their next use.
    progressSeekBar = null;

    // make sure any progress indicators are cleared
    hideRefreshProgress();
  }

  /**
   * Cancels any running lookup so its callback does not fire after destruction, and drops the
   * service reference that onServiceDisconnected leaves in place.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // clear service reference
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // (re)connect to audio service
    if (!serviceBound && !serviceStarting) {
      // Set before bindService so a repeated onStart, or playTrackAt, does not bind again before
      // the connection arrives.
      serviceStarting = true;

      Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
        null,
        this,
        AudioService.class);
      intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);

      this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // register receiver for audio service messages
    if (audioReceiver == null) {

      // filter for receiving intents broadcast within the app
      IntentFilter filter = new IntentFilter(
        "com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {

      // filter for receiving intents broadcast within the app
      IntentFilter filter = new IntentFilter(
        "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {

      // filter for receiving intents broadcast within the app
      IntentFilter filter = new IntentFilter(
        "com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // When audioService still holds an earlier connection, the controls refresh at once;
    // onServiceConnected syncs again when the new bind completes.
    syncPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      // check for status in case we were in "saved" state and UI did not catch it
      PlaylistStatus status = Radio112757_PlaylistManager.readStatus(this);
      // Manager broadcasts sent while the activity was stopped were missed because the receiver
      // was unregistered. A persisted EXPANDED status therefore triggers a new expansion, and
      // SAVED triggers a one-day cache load.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // try to load playlist
        loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio112757_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_BASE;
  }

  //
  // Actions methods
  //

  private void playTrackAt(final int position) {

    // update list
    if (playlist != null) {
      // The local index moves even without a connected service, so the list reflects the
      // selection; playback itself needs both an adapter item and a service.
      playlist.setCurrentIndex(position);
    }

    // check for audio track item
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // The item is read through the adapter, so the position is interpreted in the adapter's order.
    AudioItem itemToPlay = (adapter != null)
      ? (AudioItem) adapter.getItem(position)
      : null;

    // process selected track item
    if (itemToPlay != null && audioService != null) {

      // synchronize playlist with audio service
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent startPlayback = new Intent(audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());

      startPlayback.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
      // After the PLAY intent, trackTitleView is nulled so the next syncPlaybackUi rewrites the
      // title from the service.
      startService(startPlayback);

      // clear track title
      trackTitleView = null;

      // bind to service if not already bound (will query and update status)
      if (!serviceBound) {
        serviceStarting = true;
        // Binding with the PLAY intent only attaches to the service; the play command itself was
        // already delivered by startService.
        bindService(startPlayback,
          audioServiceConnection,
          Context.BIND_AUTO_CREATE);
      } else {

        // query and update status
        syncPlaybackUi();
      }
    }
  }

  private void setTrackTitleText(String text) {
    // statusText changes even when the view is missing, so the text is still saved and restored on
    // recreation.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Called from task callbacks. It clears the task state at once and posts all dialog and view
   * work to uiHandler. The title becomes the item title, plus the current song when stats carry
   * one, and the stats text goes into the shoutcast section.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {

        @Override
        public void run() {

          removeDialog(GETTING_INFO_DIALOG_ID);

          String shoutcast;
          String description;

          String nl = System.getProperty("line.separator");

          // ListenerStats.empty() is compared by reference, so only that exact instance counts as
          // no stats.
          if (stats != null && stats != ListenerStats.empty()) {

            // Example: item title "Jazz" with song title "Tune" gives "Jazz", two line separators,
            // then "Tune"; an empty song title leaves just "Jazz".
            description = (stats.getSongTitle().length() > 0)
              ? item.title + nl + nl + stats.getSongTitle()
              : item.title;

            // A status of 0 shows offline and any other value online, followed by current/unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast =
              getString(
                (stats.status != 0)
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline)

                + nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, stats.maxListeners)
                + nl + getString(R.string.metadata_bitrate, stats.bitrate);
          } else {
            description = item.title;
            shoutcast = "";
          }

          trackInfoTitle = description;
          trackInfoShoutcast = (shoutcast);
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new lookup starts the dialog at the top instead of at the previous scroll offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isDifferentFromBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Starts an expansion by the playlist manager. The base playlist travels through the static
   * setLoadedPlaylist slot, and the intent names the four resource arrays and the target file. The
   * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, either of which hides the spinner
   * shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.EXPAND",
      null,
      this.getApplicationContext(),
      Radio112757_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander =
      new Playlist.PlaylistExpander(this);

    playlistExpander.path = "Radio112757/radio_playlist_485542_504518_112757";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();

    // The base playlist is built without calling addTracks, unlike the direct build in onCreate.
    Radio112757_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio112757_track_files);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio112757_track_titles);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio112757_track_descriptions);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio112757_track_types);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
      "Radio112757_playlist.json");
    // The manager also writes the expanded playlist to Radio112757_playlist.json, the file
    // loadPlaylistFromCache reads.
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(intent);

    // update UI to reflect progress
    showRefreshProgress();
  }

  /**
   * Saved in the activity's private preferences. listIndex is read back by refreshTrackList; when
   * no row is fully visible, RecyclerView.NO_POSITION is stored as 0.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before onPause continues.
          editor.commit();
        }
      }
    }
  }

  private void savePlaylistFile() {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.SAVE",
      null,
      this,
      Radio112757_PlaylistManager.class);

    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
      "Radio112757_playlist.json");

    // The playlist reaches the manager through the static slot rather than the intent, so it is
    // set before startService.
    Radio112757_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load Radio112757_playlist.json. PLAYLIST_LOADED installs it, and
   * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver fall back to expandPlaylist.
   */
  private void loadPlaylistFromCache(long maxAge) {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.action.LOAD",
      null,
      this,
      Radio112757_PlaylistManager.class);

    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
      "Radio112757_playlist.json");

    // The age limit is passed unchanged in milliseconds, as 0 or one day from the callers here.
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);

    startService(intent);
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the getPreferences file that holds the list
    // position; the shuffle and repeat modes live here.
    return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
  }

  private void requestAndSetSound(int action, int position) {
    // The pair is stored first, so the permission result callbacks know which sound and row to
    // apply.
    pendingPermissionAction = action;
    pendingPermissionType = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // permission not granted - should we explain why?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // When Android suggests an explanation, the request is made only after the user presses
        // OK; negative or cancel clears the pending pair.
        showPermissionDialog(
          getString(R.string.file_save_permission_request),

          // dialog button callbacks
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              switch (which) {
                // pendingPermissionAction is read at click time and still equals action here, so
                // it serves as the request code for onRequestPermissionsResult.
                case DialogInterface.BUTTON_POSITIVE:
                  // request the permission
                  ActivityCompat.requestPermissions(Radio112757.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionAction);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // clear pending action
                  pendingPermissionAction = -1;
                  pendingPermissionType = -1;
                  break;
              }
            }
          },

          // dialog cancel callback
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // clear pending action
              pendingPermissionAction = -1;
              pendingPermissionType = -1;
            }
          });

      } else {

        // request the permission
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          action);
      }
    } else {
      // Storage access is already granted, so the sound is applied now and the pending pair
      // cleared; an action outside 1 to 3 does nothing.
      switch (action) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      // clear pending action
      pendingPermissionAction = -1;
      pendingPermissionType = -1;
    }
  }

  private void requestWriteSettingsPermission(int action, int position) {
    pendingPermissionAction = action;
    pendingPermissionType = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the system write-settings screen for this package with request code 50,
              // which onActivityResult handles on return.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionAction = -1;
              pendingPermissionType = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // clear pending action
          pendingPermissionAction = -1;
          pendingPermissionType = -1;
        }
      });
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves both buttons and tells them apart by the which argument;
    // cancel with the back key uses the separate cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok,clickListener)
      .setNegativeButton(android.R.string.cancel,clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  private boolean canWriteSettings() {

    // need explicit permission for write settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From API 23 (M) this grant is checked at run time; on earlier versions the method returns
      // true.
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void refreshTrackList() {
    // Creates the adapter on the first call and swaps the playlist into it afterwards. It then
    // scrolls to the saved listIndex and handles a pending autoplay if the service is already
    // connected.
    if (recyclerView == null) {
      return;
    }

    // first time through?
    if (recyclerView.getAdapter() == null) {

      // initialize adapter
      recyclerView.setAdapter(
        new AudioListAdapter(this, // context
          this, // click listener
          this, // context menu listener
          playlist, // playlist
          R.layout.audio_list_row_radio112757)); // row layout
    } else {

      // adapter exists
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore list view scroll position
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // listIndex defaults to 0, so a first run starts at the top of the list.
      int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }

    // The same idle rule as in onServiceConnected: play only when the service is stopped, or
    // paused on another playlist, and clear the request either way.
    if (playlist != null && audioService != null) {

      if (autoPlayTrack >= 0) {
        // if requested, autoplay specified track
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnStart = false;

      } else if (autoPlayOnStart) {

        // if requested, autoplay first track
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        autoPlayOnStart = false;
      }
    }
  }

  // hands a newly loaded playlist to the audio service, keeping the current track and state
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Nothing happens without both a service and a loaded playlist.
    if (audioService != null && loadedPlaylist != null) {

      Playlist serviceAudioPlaylist = audioService.getPlaylist();
      if (serviceAudioPlaylist != null) {
        Playlist.prepare();

        // The index repair runs only when the service's playlist is not equal to the activity's
        // current one. If it is a different playlist altogether (isSamePlaylist false), the method
        // returns and the service keeps its own list.
        if (!serviceAudioPlaylist.equals(playlist)) {
          if (!serviceAudioPlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }

          // choose a track to be current (prefer actual track to current #)
          int track = serviceAudioPlaylist.getCurrentIndex();
          // Example: the service's index is -1 but it plays an item found at 6 in loadedPlaylist;
          // indexOf (or indexOfUri as a fallback) gives 6, which becomes the loaded copy's current
          // index. If the item is not found, track stays -1 and the loaded index is left
          // unchanged.
          if (track == -1
            || !AudioItem.areSame(serviceAudioPlaylist.getItem(track),
            audioService.getCurrentItem())) {

            // estimate track # from the playing item, then from its URI
            AudioItem actualTrack = audioService.getCurrentItem();
            if (actualTrack != null) {
              track = loadedPlaylist.indexOf(actualTrack);
              if (track == -1) {
                track = loadedPlaylist.indexOfUri(actualTrack.uri);
              }
            } else {
              track = -1;
            }
          }

          // The service's playback state is then copied into the loaded playlist, including when
          // its playlist was equal.
          if (loadedPlaylist.isValidIndex(track)) {
            loadedPlaylist.setCurrentIndex(track);
          }
        }

        // copy current playback state from the service
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }

      // replace the service's playlist with our loaded playlist
      audioService.setPlaylist(loadedPlaylist);
      // A null service playlist skips the index and state work, and the loaded playlist is
      // installed directly.
      audioService.playerType = 3;
    }
  }

  private boolean isDifferentFromBadHtml(String url) {
    // False for a null url, so a null uri is handled like a known failure and skips the stats
    // request.
    return (url != null && !url.equals(lastBadHtml));
  }

  private boolean isCachedFilePresent(String fileName) {
    // False while the cache service is not connected or the name is empty, so callers then treat
    // the file as missing.
    return audioCacheService != null
      && fileName != null
      && fileName.length() > 0
      && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  private void showToast(String message) {
    // Null or empty messages are dropped without showing anything.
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
   * Applies the mode to the local and service playlists and stores PLAYLIST_MODE, which
   * getShuffleMode reads first next time; a null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode,
                              String toastMessage) {

    // update current playlist
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    // update service
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // update preference
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    // show the toast
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service gets the mode through its setter, and the local playlist directly. REPEAT_MODE is
   * read back when PlaylistManagerReceiver installs a new playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
                             String toastMessage) {

    // update service
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    // update current playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // update preference
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    // show the toast
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The sources are tried in order: the saved preference, then the local playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
      // constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Builds the text inside listening_to. Without a title the uri alone is used, and with neither
   * the argument is empty.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        // Example: title Song, artist Band, year 1999 and no album give "Song (Band, 1999)"; with
        // none of the three the text is just "Song".
        if (haveAlbum || haveArtist || haveYear) {
          nowPlayingText = title + " (";

          if (haveAlbum) {
            nowPlayingText += album;

            if (haveArtist) {
              nowPlayingText += ", ";
              nowPlayingText += artist;
            }
            if (haveYear) {
              nowPlayingText += ", ";
              nowPlayingText += year;
            }
          } else if (haveArtist) {
            nowPlayingText += artist;

            if (haveYear) {
              nowPlayingText += ", ";
              nowPlayingText += year;
            }
          } else if (haveYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = title;
        }
        // Remote items append a space and their uri after the title text.
        if (audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream and, for ringtones, a phone radio exists. Only then does
   * SetRingtoneService receive the item, the playlist folder and the type; each failure shows its
   * own toast.
   */
  private void setAsSound(int which,
                          int type) {

    // external storage present?
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)),
        Toast.LENGTH_LONG)
        .show();
    } else if (playlist != null) {
      AudioItem itemToSet = null;
      // An out-of-range row leaves itemToSet null and ends in the could-not-get-item toast.
      if (playlist.isValidIndex(which)) {
        itemToSet = playlist.getItem(which);
      }
      if (itemToSet != null) {
        if (itemToSet.type.isLiveStream()) {

          // unable to use stream for ring tone
          Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type)),
            Toast.LENGTH_LONG)
            .show();

        } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
          // This check applies only to ringtones; notification and alarm sounds are allowed
          // without a phone radio.
          Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG)
            .show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", itemToSet);
          intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }

      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts; setAsSound is called here
   * with only those three.
   */
  private String getSoundTypeName(int type) {
    int messageId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        messageId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        messageId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        messageId = R.string.ringtone;
        break;

      default: {
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(messageId);
  }

  /**
   * Lowercases EVENT_BASE, giving "radio_event".
   */
  private static String getEventName() {
    return (EVENT_BASE.toLowerCase() + "_event");
  }

  /**
   * Does nothing unless the service holds this playlist. When it does, the elapsed time, the
   * progress loop and the play/pause buttons follow the service, and the title is refreshed only
   * if trackTitleView is null.
   */
  private void syncPlaybackUi() {

    // if playing this playlist, sync with service to get status
    if (audioService != null && isPlayingThisPlaylist()) {

      if (audioService.hasTrack()) {

        // sync track title
        if (trackTitleView == null) {
          // setTrackTitleText also looks the view up, so later syncs leave the title to the
          // broadcasts.
          setTrackTitleText(audioService.getNowPlayingText());
        }

        // sync elapsed time
        int elapsedMsecs = audioService.getPosition();
        setCurrentTimeText((elapsedMsecs != -1)
          ? TimeFormatter.format(elapsedMsecs)
          : "0:00");

        // start progress tracker if necessary
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {

        // not playing - clear current time
        setCurrentTimeText("0:00");
      }

      // update play/pause button visibility
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Exactly one of the two buttons is visible when both exist. Example: a paused service, or one
   * holding another playlist, shows play and hides pause.
   */
  private void updatePlayPauseButtons(boolean isActuallyPlaying) {

    // should be showing pause button?
    boolean showPauseButton = (isActuallyPlaying && isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True whenever the service holds a playlist matching this one, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null
      && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * An unavailable TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With -1, the text colour comes from the toolbar theme when that theme resolves; otherwise the
   * current toolbarTextColor stays. The text colour then tints the play, pause and stop icons and
   * the title and time text.
   */
  private void applyColorScheme(int themeTextColor) {

    if (themeTextColor == -1) {
      // use activity's toolbar style for text colors
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    } else {
      toolbarTextColor = themeTextColor;
    }

    // display light or dark shaded?
    toolbarDisplayColor = toolbarTextColor;
    // The display colour starts as the text colour and is replaced by the theme's secondary colour
    // when the toolbar theme resolves.
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      toolbarDisplayColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
    }

    // music control icons
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * If the refresh item exists, its action view is expanded now and the flag cleared; otherwise
   * the flag asks onCreateOptionsMenu to do it later.
   */
  private void showRefreshProgress() {
    boolean startWhenActionReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenActionReady = false;
    } else {

      // set flag to start progress icon when menu created
      startWhenActionReady = true;
    }
    refreshProgressShown = startWhenActionReady;
  }

  /**
   * Collapses the action view if present and clears the pending flag, so a later menu rebuild does
   * not restart the spinner.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressShown = false;
  }

  //
  // Nested classes
  //

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {

      String action = intent.getAction();
      if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED install the manager's static loaded playlist after reapplying the saved
   * repeat and shuffle modes, sync it to the service and refresh the list. LOADED also saves the
   * file again and resyncs the controls, while EXPANDED hides the spinner. NOT_LOADED falls back
   * to an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {

      String action = intent.getAction();

      if ("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // success - update UI with loaded playlist
        boolean needToRestartIfPlaying = (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        // The restart check just above must be computed before playlist is replaced, because it
        // compares the service's list with the old instance. Repeat mode comes from the REPEAT_MODE
        // preference, and shuffle comes from getShuffleMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // make this playlist current
        Playlist loadedPlaylist = Radio112757_PlaylistManager.getLoadedPlaylist();
        // A null loaded playlist leaves the current one in place.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();

          // save playlist in case it was updated when loaded
          savePlaylistFile();

          // issue new command if this playlist was already active
          if (needToRestartIfPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();

          // blink the elapsed time while paused
          if (audioService != null
            && isPlayingThisPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // try to expand by default
        expandPlaylist();

      } else if ("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // success - set loaded playlist into adapter
        boolean needToRestartIfPlaying = (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // make this playlist current
        Playlist loadedPlaylist = Radio112757_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();

          // issue new command if this playlist was already active
          if (needToRestartIfPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // playlist has been refreshed - update UI
        hideRefreshProgress();

      } else if ("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        // nothing to do

      } else if ("com.ixlevan.usaeasylistening.Radio112757.PlaylistManager.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
        if (error != null) {
          // valueOf throws for a STATUS string that is not a PlaylistStatus name. Load and save
          // errors are ignored here; only ERROR_EXPANDING stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:

              // update UI to reflect progress
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {

      String action = intent.getAction();

      // Broadcasts are ignored unless the service holds a playlist matching this one, so playback
      // of another playlist does not touch these controls.
      if (!isPlayingThisPlaylist()) {

        // we are not playing this playlist
        return;
      }

      if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing already shows the pause button, stops the blink and resets the time to 0:00
          // before any audio plays.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            // stop blinking
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (progressSeekBar != null) {
              progressSeekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);

            // stop blinking
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          // The pause state is shown by the play button plus a blinking elapsed time, which the
          // Playing, Preparing and Stopped cases stop again.
          case Paused:
            updatePlayPauseButtons(false);

            // blink the elapsed time while paused
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          // The seek bar is looked up here if needed, so a stop resets it even after onStop
          // cleared the reference.
          case Stopped:
            // reset the seek bar
            if (progressSeekBar == null) {
              progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (progressSeekBar != null) {
              progressSeekBar.setProgress(0);
            }

            // clear elapsed time
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            // stop blinking
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // clear the status text unless it shows the "no track" notice
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {

              setTrackTitleText("");
            }
            break;

          default:
            break;
        }

        // update the adapter to reflect new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The list is redrawn after every state change so row indicators follow the service.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressSeekBar != null) {
          int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped, any other text is blanked unless the title
        // already shows no_track, matching the Stopped handling above. Example: stopped with title
        // "Song" turns an incoming "Song" into "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {

          nowPlayingText = "";
        }
        setTrackTitleText(nowPlayingText);
      } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {

        // failure
        String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
        // A service error message replaces the title; a missing message leaves it unchanged.
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {
    }
  }

  /**
   * Background pass that reconciles each row's cache entry with the files on disk and with the
   * service's playback state. It returns true when an entry changed, so onPostExecute redraws the
   * list. The loops check isCancelled on each row, so the cancel in onStop ends them early.
   */
  final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean changed = false;

      if (playlist != null && audioCacheService != null) {

        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          // When another playlist is playing, isCurrentTrack does not matter: each use below also
          // requires playingThisPlaylist.
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          // currently playing track
          AudioItem currentTrack = (playingThisPlaylist)
            ? audioService.getCurrentItem()
            : AudioItem.empty();

          // check the cache status for all tracks in the playlist
          int trackCount = playlist.size();

          // The loop stops between rows once the task is cancelled; a row already in progress
          // finishes.
          for (int track = 0; track < trackCount && !isCancelled(); ++track) {

            AudioItem currentItem = playlist.getItem(track);
            if (currentItem != null) {

              String fromUri = currentItem.uri;

              // see if current track is playing
              boolean isCurrentTrack = currentItem.isSameAs(currentTrack);

              if (audioCacheService.hasEntry(fromUri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                // A set downloaded flag is cleared when caching is off or the file is gone. A
                // DOWNLOADED state without the flag gets the flag back when the file exists, or
                // drops to NONE.
                if (cacheItem.downloaded) {

                  // partial download is only usable while its file exists
                  if (!(cachingEnabled && isCachedFilePresent(cacheItem.fileName))) {
                    audioCacheService.setItemFlag(fromUri, false);
                    changed = true;
                  }

                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                  if (cachingEnabled && isCachedFilePresent(cacheItem.fileName)) {
                    audioCacheService.setItemFlag(fromUri, true);
                  } else {

                    // no content at all
                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued entries are handed to the service again when auto download is on. PLAYING
                // or STREAMING entries that are not the current track of this playlist become
                // STOPPED; for example, a row left STREAMING after playback moved to another row
                // is reset.
                if (cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                  // queue this download in the service
                  if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                    audioCacheService.downloadFile(currentItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING)
                  && (!playingThisPlaylist || !isCurrentTrack)) {

                  // not current track - mark as stopped
                  audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // make sure cache state corresponds to audio service state
              if (playingThisPlaylist && isCurrentTrack) {

                // The current row then mirrors the service: STREAMING or PLAYING while playing,
                // PAUSED while paused. This cannot undo the STOPPED above, because that branch
                // skips the current row of this playlist.
                if (audioService.isPlaying()) {

                  // playing now (streaming or playing)
                  CacheItem.CacheState state = audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING;

                  audioCacheService.setItemStatus(fromUri, state);
                  changed = true;

                } else if (audioService.isPaused()) {

                  // paused
                  audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {

          // check the cache status for all tracks in the playlist
          int trackCount = playlist.size();

          for (int track = 0; track < trackCount && !isCancelled(); ++track) {

            AudioItem currentItem = playlist.getItem(track);
            if (currentItem != null) {
              String fromUri = currentItem.uri;

              // Without a service only the file checks run, and continue skips rows that need no
              // change, so changed stays false for them.
              if (audioCacheService.hasEntry(fromUri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                if (cacheItem.downloaded) {
                  if (cachingEnabled && isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setItemFlag(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && isCachedFilePresent(cacheItem.fileName)) {
                    audioCacheService.setItemFlag(fromUri, true);
                  } else {

                    // no content at all
                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task does not touch the list even if entries changed; result is never null
      // because doInBackground returns Boolean.valueOf.
      if (!isCancelled() && result.booleanValue()) {

        // update the list view
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

    /**
     * Clears the lookup task and pending item, as showTrackInfo does at its start; the task itself
     * is not cancelled.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackItem = null; }
    /**
     * Only moves the saved scroll offset back to the top; the dialog's views are filled in
     * onPrepareDialog.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
