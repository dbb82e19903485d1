/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService, keeping the list, title and elapsed time in step with the
 * service's local broadcasts. The playlist is either built inline in onCreate from track array
 * resources or, when it needs expanding, obtained from the Radio112771_PlaylistManager service,
 * which loads, expands and saves it as Radio112771_playlist.json and reports back by broadcast.
 * The playlist field and the audioService reference are the shared state, and pending auto-play
 * requests are consumed by whichever of the service connection or refreshPlaylistView first sees
 * both. onStart binds the service and registers the receivers and onStop undoes both, so the two
 * must stay paired. Long-press menus add ringtone, notification and alarm setting behind
 * permission round trips, sharing, cache actions and a track info dialog filled by background
 * tasks.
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
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps and row context menus. Row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu, with the selection handled in onContextItemSelected.
 */
public class Radio112771 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Taken from the binder in playbackConnection. It is null until that callback runs and is
   * cleared again in onDestroy, so nearly every control path checks it before use because buttons
   * can be tapped before binding completes.
   */
  private AudioService audioService;
  /**
   * serviceBound is set only by the connection callback, while bindPending marks a bindService
   * call whose callback has not arrived. onStart and playTrack use the pair to avoid a second
   * bind, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Deferred auto-play: autoPlayTrack holds a track index from the launching intent, or -1 for
   * none, and autoPlayPending asks for track 0. Whichever of onServiceConnected or
   * refreshPlaylistView first has both a playlist and a service consumes them and clears them,
   * whether or not playback actually started.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Track index waiting on a permission grant, paired with pendingRequestCode. Both go back to -1
   * once the request is carried out, refused or dismissed.
   */
  private int pendingTrackIndex = -1;

  /**
   * Cache reconciliation task; onStop cancels it with interruption allowed and drops the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Uri of the last live stream whose listener stats failed to load. While a track's uri matches
   * it, the info dialog skips the network request and shows the track without stats. Declared
   * volatile so a write made on one thread is seen by others.
   */
  volatile String lastBadHtml;

  /**
   * lastRotation records the display rotation in onCreate; retainingConfig is set while a
   * non-configuration instance is being retained and cleared in onPause.
   */
  private int lastRotation = -1;
  private boolean retainingConfig;

  protected LinearLayoutManager layoutManager;
  /**
   * refreshNeeded decides whether the refresh menu item is kept. progressWanted remembers a
   * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
   * once refreshMenuItem is found. Both survive recreation through the saved bundle.
   */
  private boolean refreshNeeded;
  private boolean progressWanted;
  private MenuItem refreshMenuItem;

  protected RecyclerView recyclerView;

  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll position while the dialog is showing.
   */
  private View trackInfoView;

  /**
   * The list shown on screen. It is replaced by the service's live copy when that copy is the same
   * playlist, and by each list the playlist manager loads or expands.
   */
  private Playlist playlist;
  /**
   * Last text passed to setTitleText, kept even when no title view exists. It is saved across
   * recreation and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * A no-argument Handler attaches to the looper of the thread that builds the activity, the main
   * thread, so task callbacks post dialog work through it.
   */
  private final Handler uiHandler = new Handler();

  /**
   * showingTrackInfo is true while dialog 2 is up and is cleared by its OK button or cancel.
   * trackInfoScrollY is the description scroll offset restored when the dialog is prepared.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Text for the track info dialog, filled by showTrackInfo or by the asset error path. All six
   * are written to the bundle in onSaveInstanceState and read back in onCreate, so a recreated
   * dialog shows the same content. onPrepareDialog hides each row whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingTrack is the item whose info is being fetched while progress dialog 3 is up, and
   * onPrepareDialog reads it to start the fetch. trackInfoTask is that fetch; it is cancelled when
   * the dialog is cancelled or the activity is destroyed.
   */
  AudioItem pendingTrack;
  TrackInfoTask trackInfoTask;

  /**
   * Holds SET_RINGTONE_REQUEST, SET_NOTIFICATION_REQUEST or SET_ALARM_REQUEST while a permission
   * round trip is in progress, and -1 otherwise.
   */
  private int pendingRequestCode = -1;

  /**
   * toolbarColor is the control bar background taken from the toolbar swatch. primaryColor and
   * secondaryColor are overwritten by applyThemeColors, which onCreate always calls.
   */
  private int toolbarColor;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * A single Toast that showToast reuses, changing its text with setText instead of creating a new
   * toast for each message.
   */
  private Toast toast = null;

  /**
   * These flags gate the long-press menu entries. Ringtone, notification and alarm start disabled
   * and share starts enabled. onCreateItemContextMenu adds an entry only when its flag is true,
   * and onContextItemSelected checks the same flag again before acting. shareMenuEnabled
   * separately controls the toolbar share item.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  /**
   * blinkOn is flipped by each blinker tick. defaultNameRes stays -1 until onCreate asks
   * StationNames for the default, and it names the station in the fallback share text.
   */
  private boolean blinkOn = false;
  private int defaultNameRes = -1;

  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate. Changing a key string means a
   * bundle saved under the old key no longer restores that value.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String BAD_HTML_KEY = "LastBad7Html";
  private static final String PENDING_TRACK_KEY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
  private static final String PROGRESS_WANTED_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Request codes for the permission flow. The first three are passed to requestPermissions and
   * come back in onRequestPermissionsResult, and setAsSoundWithPermission maps them to sound types
   * 1, 2 and 4. CHANGE_SYSTEM_SETTINGS_REQUEST marks the return from the write-settings screen.
   */
  private static final int SET_RINGTONE_REQUEST = 1;
  private static final int SET_NOTIFICATION_REQUEST = 2;
  private static final int SET_ALARM_REQUEST = 3;

  private static final int CHANGE_SYSTEM_SETTINGS_REQUEST = 50;

  private static boolean initialized = true;
  /**
   * True when Playlist.isExpandable reports that the track resources must be expanded by the
   * playlist manager service. In that case the list is loaded from, expanded into and saved to
   * Radio112771_playlist.json rather than built inline, and onStop and onRestart do extra save and
   * reload work.
   */
  private boolean playlistExpandable;

  /**
   * Static, so every instance shares one checker; isParentReachable queries it with the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Views are looked up lazily and cached. onStop nulls titleView and seekBar so they are found
   * again after the activity returns.
   */
  private SeekBar seekBar;
  private TextView titleView;
  private TextView timeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Connection for AudioService. On connect it adopts the service's copy of the playlist when the
   * two match, otherwise hands this playlist to the service, and then carries out any pending
   * auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder's serviceRef can yield null, which is why each later step checks audioService
      // again.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // The title and time are updated before the playlist is reconciled, so they show the
      // service's state right away.
      refreshPlaybackUi();

      // A service paused on this playlist resumes the blinking time display, just as the Paused
      // broadcast would.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSamePlaylist(p)) {
            // The service is playing this playlist. Use its live playlist instead of the loaded one.
            playlist = p;
            // As elsewhere in this activity, handing the service this playlist also sets
            // playerType to 3 and turns the service's own auto-play off.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        else {
          // The service has no playlist or an empty one, so it takes the activity's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Auto-play may start only when the service is stopped, or paused on a different playlist.
        // A service that is playing, or paused on this list, is left alone. For example, a service
        // paused on another station's list gives true, while one paused here gives false.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit track from the intent wins over the plain auto-play request. Both flags are
        // cleared here, so the request fires at most once even when canAutoPlay was false.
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

    @Override public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Cache service reference and bound flag, set by cacheConnection.
   */
  private AudioCacheService audioCacheService;

  private boolean cacheBound;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      // On connect the cache service switches to audio_cache.dat and then merges in entries from
      // this activity's own cache file, in that order.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Initialize cache
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio112771_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The stored playlist request is dropped together with the connection.
      cacheRequest = null;
    }
  };

  private PlaylistLoader cacheRequest;

  /**
   * Each tick toggles timeView between visible and invisible, so the elapsed time blinks while
   * playback is paused. Every stop of the blinker in this activity is followed by forcing timeView
   * visible, so the time never stays hidden after a blink is cut short.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (timeView != null) {
        timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Reads the service position once a second and reposts itself only while the service reports
   * playing, so it ends on its own after a pause or stop. A position of -1 shows as 0:00. Without
   * a seek bar the runnable is posted on timeView, so only the text updates.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int ms = audioService.getPosition();
          if (ms != -1) {
            seekBar.setProgress(ms);
            setTimeText(TimeFormatter.format(ms));
          }
          else {
            seekBar.setProgress(ms);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
        else {
          int ms = audioService.getPosition();
          if (ms != -1) {
            setTimeText(TimeFormatter.format(ms));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with the service's
   * playback state on a background thread. It returns whether any entry changed so onPostExecute
   * can redraw the list. ds must point at the activity before execute, because doInBackground
   * reads its fields directly.
   */
  final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {
    Radio112771 ds;

    @Override protected final void onCancelled() {
    }

    @Override protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = ds.playlist;
      boolean modified = false;

      // Work happens only when both a playlist and a bound cache service exist; otherwise the
      // result is false.
      if (currentPlaylist != null && ds.audioCacheService != null) {
        // The two settings are read once per run and apply to every item.
        boolean cacheKept = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (ds.audioService != null) {
          boolean playingThisPlaylist = ds.playlist.isSamePlaylist(ds.audioService.getPlaylist());
          // When the service is on another playlist, an empty item stands in for the current one,
          // so no item is treated as current. The loops below check isCancelled on each item and
          // stop early after a cancel.
          AudioItem currentItem = playingThisPlaylist ? ds.audioService.getCurrentItem() : AudioItem.empty();
          // Verify that cached files exist, remove invalid cache entries, and update the state of
          // the current item.
          for (int i = 0, n = ds.playlist.size(); i < n && !isCancelled(); i++) {
            AudioItem item = ds.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (ds.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = ds.audioCacheService.getCacheItem(url);
                // An item flagged as downloaded loses the flag when caching is off or its file is
                // gone. For example, with caching disabled the flag is cleared even if the file
                // still exists.
                if (cacheItem.downloaded) {
                  if (!(cacheKept && ds.cacheFileExists(cacheItem.fileName))) {
                    ds.audioCacheService.setItemFlag(url, false);
                    modified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheKept && ds.cacheFileExists(cacheItem.fileName)) {
                    ds.audioCacheService.setItemFlag(url, true);
                  }
                  else {
                    ds.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items start downloading, except live streams and
                // items that are not downloadable.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    ds.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrentItem)) {
                  ds.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // The current item takes its state from the service: STREAMING when playing a
              // stream, PLAYING when playing otherwise, and PAUSED when paused. Any other state
              // leaves the entry untouched through continue.
              if (playingThisPlaylist && isCurrentItem) {
                CacheItem.CacheState newState;
                if (ds.audioService.isPlaying()) {
                  if (ds.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!ds.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                ds.audioCacheService.setItemStatus(url, newState);
                modified = true;
              }
            }
          }
        }
        else {
          // Verify that cached files exist. Remove invalid cache entries.
          for (int i = 0, n = ds.playlist.size(); i < n && !isCancelled(); i++) {
            // Without a playback service only the file checks run; every unchanged entry skips
            // past the modified flag through continue.
            AudioItem item = ds.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (ds.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = ds.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (cacheKept && ds.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  ds.audioCacheService.setItemFlag(url, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheKept && ds.cacheFileExists(cacheItem.fileName)) {
                    ds.audioCacheService.setItemFlag(url, true);
                  }
                  else {
                    ds.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      }
      else if (ds.playlist != null) {
        AudioCacheService cacheService = ds.audioCacheService;
      }
      // The flag is boxed because the task's result type is Object.
      return new Boolean(modified);
    }

    @Override protected final void onPostExecute(Object result) {
      // If something changed, update the UI.
      Boolean modified = (Boolean) result;

      // The list is redrawn only for an uncancelled run that changed something, and only while the
      // recycler view exists.
      if (!isCancelled() && modified.booleanValue() && ds.recyclerView != null) {
        RecyclerView.Adapter adapter = ds.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private boolean cacheFileExists(String path) {
    // Returns false when no cache service is bound or the name is null or empty; otherwise it
    // checks the resolved cache path on disk.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  private void loadPlaylist(long loadTimeMillis) {
    // Asks the playlist manager service to load Radio112771_playlist.json, passing loadTimeMillis
    // as the maximum-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
    // PlaylistManagerReceiver, and the latter falls back to expandPlaylist. Callers pass 86400000
    // ms, one day, or 0.
    Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.action.LOAD", null,
        this, Radio112771_PlaylistManager.class);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112771_playlist.json");
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeMillis);
    startService(serviceIntent);
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio112771_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private void startRefreshAnimation() {
    // With the refresh item present, its action view expands now. Otherwise progressWanted records
    // the request, and onCreateOptionsMenu starts the spinner once the item exists.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWanted = false;
    }
    else {
      progressWanted = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // progressWanted is cleared even without a menu item, so a menu created later does not restart
    // the spinner.
    progressWanted = false;
  }

  @Override protected void onPause() {
    super.onPause();
    // The list position and playback state are saved each time the activity leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio112771_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (blinker != null && timeView != null) {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }

    // Unbinding also covers a bind whose callback has not arrived, because bindPending is only set
    // after bindService was called.
    if (serviceBound || bindPending) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindPending = false;
    }

    // Each receiver is unregistered and nulled, so onStart's null checks register it again on the
    // next start.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so later updates look them up again.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override protected void onDestroy() {
    // The info fetch is cancelled before super.onDestroy, and the service reference is dropped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;

    audioService = null;

    super.onDestroy();
  }

  private void refreshPlaylistView() {
    // Creates the adapter on the first call and otherwise swaps the current playlist into it. It
    // then restores the scroll position that savePlaybackState stored as listIndex, and finally
    // consumes any auto-play request once both a playlist and a service exist.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio112771));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Per-activity preferences, written in savePlaybackState; index 0 is used when nothing was
    // stored.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      // Same rule as in onServiceConnected: the intent's track wins, and play starts only if the
      // service is stopped or paused on another list.
      if (autoPlayTrack >= 0) {
        int index = autoPlayTrack;
        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
          playTrack(index);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          // Without an explicit track or a pending auto-play request there is nothing to do.
          return;
        }
        int index = 0;
        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
          playTrack(index);
        }
      }
      // Cleared even when the service was busy, so an old request cannot fire later.
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    // Repeat and shuffle modes are stored here under REPEAT_MODE and PLAYLIST_MODE, apart from the
    // per-activity preferences that hold the list position.
    return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
  }

  private void refreshPlaybackUi() {
    // Changes nothing unless the service is on this playlist, so another station's playback never
    // overwrites this screen.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is written only while titleView is null, meaning after onStop or playTrack
        // reset it. setTitleText then caches the view, so the title is refreshed once per reset.
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int ms = audioService.getPosition();
        setTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
        // The progress timer starts only while playing and once a time view exists; it reposts
        // itself from there.
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the toolbar when sharing is enabled and removed otherwise.
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWanted) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Menu creation finishes through the base class's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored, or 0 when none is fully visible. Nothing is saved
      // while layoutManager is null.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs == null) {
        return;
      }

      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) {
        return;
      }

      editor.putInt("listIndex", listIndex);

      // Get state from the current playlist instead of the audio service.
      if (playlist != null) {
        // The player state and current index come from the local playlist, so they describe this
        // list even when the service plays another one.
        editor.putString("playerState", playlist.playerState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }

      // commit writes synchronously, so the values are stored before the activity goes further.
      editor.commit();
    }
  }

  @Override protected void onRestart() {
    super.onRestart();

    // Only expandable lists need work here. After ads refresh, the manager status decides:
    // EXPANDED expands again and returns, SAVED reloads the file with a one-day maximum age, and
    // any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus statusCode = Radio112771_PlaylistManager.getStatus(this);
      if (statusCode == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (statusCode == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service and the playlist both exist and are the same playlist. Most
    // service-driven UI updates are guarded by it.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override protected void onStart() {
    super.onStart();

    // The player type preference is re-read on every start.
    streamType = PodcastPreferences.getPlayerType(this);

    // The service is bound with the START action and player type 3 unless a bind is already active
    // or in flight.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent bindIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when null, matching onStop, which unregisters and nulls it.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter
          = new IntentFilter("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The controls are brought up to date with the service, if it is already bound.
    refreshPlaybackUi();
  }

  private void setAsSound(int track, int soundType) {
    // The checks run in order: mounted external storage, a playlist, a valid index and a non-live
    // item, each failing case showing its own toast. The work itself is done by
    // SetRingtoneService.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(Radio112771.this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm types always proceed, but a ringtone needs isGsmPhone. For example, a
    // device whose phone type is NONE with soundType 1 gets the unable_to_set_ringtone_on_wifi
    // toast, while soundType 2 starts the service.
    if (isGsmPhone() || soundType != 1) {
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
      serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(serviceIntent);
    }
    else {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int soundType) {
    int nameRes;
    // Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
    // throws IllegalArgumentException.
    if (soundType != 4) {
      switch (soundType) {
      case 1:
        nameRes = R.string.ringtone;
        break;
      case 2:
        nameRes = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  private void requestWriteSettingsPermission(final int requestCode, int track) {
    // The request is stored before the dialog opens, so it survives the trip to system settings
    // and onActivityResult can resume it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = track;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message,
        new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            // One listener serves both buttons. Positive opens this package's write-settings
            // screen under CHANGE_SYSTEM_SETTINGS_REQUEST, and negative clears the pending
            // request, as a cancel does.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Send the user to the system settings to grant the permission.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
              startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQUEST);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code isn't checked; the permission is checked again instead.
    if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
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

  private void expandPlaylist() {
    // Builds a playlist template with path, automatic source, current shuffle mode, repeat off and
    // owner class, and makes it the manager's current playlist before starting the EXPAND action.
    Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio112771_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio112771/radio_playlist_485542_504518_112771";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio112771_PlaylistManager.setCurrentPlaylist(builder.build());
    // The manager receives resource ids for the track arrays rather than their contents, and is
    // asked to save the result to the playlist file once expanded.
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio112771_track_files);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio112771_track_titles);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio112771_track_descriptions);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio112771_track_types);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112771_playlist.json");
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    // The spinner stops when the EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, arrives.
    startRefreshAnimation();
  }

  private void savePlaylist() {
    // Hands the current playlist to the manager and asks it to save it to the shared file. It is
    // called from onStop and after every PLAYLIST_LOADED.
    Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.action.SAVE", null,
        this, Radio112771_PlaylistManager.class);
    serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112771_playlist.json");
    Radio112771_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private boolean canWriteSettings() {
    // The system setting check exists from API 23 on; older versions are always treated as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isGsmPhone() {
    TelephonyManager telephony =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // True when no TelephonyManager is available or the phone type is anything but NONE, so a CDMA
    // phone also counts and a device without a phone radio does not.
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void setAsSoundWithPermission(int how, int track) {
    // The request is recorded first so both the rationale dialog and onRequestPermissionsResult
    // can reach it.
    pendingRequestCode = how;
    pendingTrackIndex = track;

    // If we don't have permission to write to external storage, request that permission now.
    int permCheck = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Without storage permission, the rationale dialog is shown when the system suggests one;
    // otherwise the request goes straight out. In both cases the request code is the action code,
    // so the result dispatches to the right sound type.
    if (permCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request permission to write to external storage.
                  ActivityCompat.requestPermissions(Radio112771.this,
                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );

        // Once we get the permission, we'll try again in onRequestPermissionsResult().
        return;
      }

      // Request permission to write to external storage.
      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          how);

      // Once we get the permission, we'll try again in onRequestPermissionsResult().
      return;
    }

    // With storage permission granted, the action code maps to a sound type: ringtone 1,
    // notification 2, alarm 4. An unknown code does nothing, but the pending request is still
    // cleared.
    switch (how) {
    case SET_RINGTONE_REQUEST:
      setAsSound(track, 1);
      break;
    case SET_NOTIFICATION_REQUEST:
      setAsSound(track, 2);
      break;
    case SET_ALARM_REQUEST:
      setAsSound(track, 4);
      break;
    default:
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // A grant with a non-empty result calls setAsSound directly with the stored track, without
    // another permission check. The pending request is cleared afterwards in every case, including
    // codes passed to super.
    switch (requestCode) {
    case SET_RINGTONE_REQUEST:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, 1);
      }
      break;
    case SET_NOTIFICATION_REQUEST:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, 2);
      }
      break;
    case SET_ALARM_REQUEST:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    // The stored preference wins. Without one, the playlist's mode is used, then the service's,
    // then SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf throw
    // IllegalArgumentException.
    String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    if (storedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share the same listener and tell the buttons apart by the which argument. A
    // back press or an outside tap goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void applyThemeColors(int primaryColor) {
    // Get the theme text color from the attributes.
    if (primaryColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.primaryColor = primaryColor;
      }
    }
    else {
      this.primaryColor = primaryColor;
    }

    // secondaryColor starts as the primary color and is replaced by the themed secondary color
    // when the toolbar theme resolves.
    secondaryColor = this.primaryColor;

    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    }

    // Fix up icon colors for the music controls.
    ImageView imageView;

    // The play, pause and stop icons and the title and time text all take the primary color, so
    // they contrast with the control bar background.
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override public void onClick(View v) {
    // Play hands this playlist to the service and starts the playlist's current index, or 0 with
    // no playlist. Pause and stop are sent as service actions. Prev and next go through the
    // service when it is on this playlist; otherwise they move the local cursor and redraw the
    // list.
    if (v == null) {
      return;
    }

    switch (v.getId()) {
    case R.id.play:
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", track);
        intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.prev:
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle:
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a stored
      // preference decides the starting point.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode reads
      // as OFF, so a tap sets ONE_TRACK.
      Playlist.RepeatMode rmode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (rmode) {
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
      break;
    default:
      break;
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Set here and cleared in the next onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingTrack is saved only when a fetch is in flight, so onCreate treats its presence as a
    // track info dialog to restore.
    if (pendingTrack != null) {
      outState.putParcelable(PENDING_TRACK_KEY, pendingTrack);
    }

    // Save track info.
    outState.putString(BAD_HTML_KEY, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read live from the dialog only while it is showing; otherwise no offset
    // is stored and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt(TRACK_INFO_SCROLL_KEY, scrollY);
      }
    }

    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);

    outState.putBoolean(PROGRESS_WANTED_KEY, progressWanted);
    outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);

    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override protected void onToolbarSwatchReady(int actionColor, int textColor) {
    // An actionColor of -1 leaves the control bar background alone. The text color goes to
    // applyThemeColors, where -1 means taking it from the theme.
    if (actionColor != -1) {
      toolbarColor = actionColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner goes into the contentAdLayout container.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    case R.id.refresh:
      // Refresh saves the list position first, then expands the playlist again from resources.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.share:
      AudioItem audioItem;
      String currentTrackText = "";
      // The share text comes from the service's current track when it has one: the now-playing
      // text unless it is empty or no_track, then a space and the uri for a remote item. Otherwise
      // the playlist's current item is used, and finally the station name.
      if (audioService != null && audioService.hasTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track))) {
          currentTrackText = getString(R.string.listening_to, nowPlaying);
        }
        audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (currentTrackText.length() > 0) {
            currentTrackText = currentTrackText + " ";
          }
          currentTrackText = currentTrackText + audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (currentTrackText.length() == 0) {
        currentTrackText = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
      }

      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
      startActivity(sendIntent);
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Shuffle items change the mode without a toast and still report unhandled, so the base class
    // also receives them.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    // Repeat items change the mode only with a playlist present, and report unhandled otherwise.
    case R.id.repeat_mode_all:
      if (playlist != null) {
        Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(newMode, null);
      }
      else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(newMode, null);
      }
      else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
        setRepeatMode(newMode, null);
      }
      else {
        handled = false;
      }
      break;
    default:
      handled = false;
      break;
    }

    // An unhandled item goes to the base class, and its answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  @Override public final void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION, is ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private void setTitleText(String title) {
    // statusText is stored even when no title view exists, so the text can be saved and applied
    // later.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTimeText(String title) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(title);
    }
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The playlist cursor moves first. With no adapter or item at that index the method returns
      // there, leaving the cursor moved but nothing played.
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item == null) {
      return;
    }

    // Without a service nothing else happens; only the cursor has changed.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
      startService(serviceIntent);

      // Clearing titleView makes refreshPlaybackUi write the new now-playing text.
      titleView = null;

      // Binding again with the play intent brings the UI in step once the connection arrives; a
      // bound service is refreshed at once.
      if (!serviceBound) {
        bindPending = true;
        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The group id encodes the action and the item id carries the track index, which
    // onContextItemSelected reads back. Group 6 is track info, 1 ringtone (also requiring
    // isGsmPhone), 2 notification, 3 alarm and 4 share. An invalid index adds nothing.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && isGsmPhone()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem menuItem) {
    // The menu item id is the track index. NO_POSITION is passed to super, and the group id picks
    // the action.
    int trackIndex = menuItem.getItemId();
    if (trackIndex == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();

    switch (groupId) {
    // Groups 1 to 3 first need the write-settings permission from API 23 on; the storage
    // permission is checked afterwards inside setAsSoundWithPermission.
    case 1:
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(SET_RINGTONE_REQUEST, trackIndex);
        }
        else {
          requestWriteSettingsPermission(SET_RINGTONE_REQUEST, trackIndex);
        }
      }
      break;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(SET_NOTIFICATION_REQUEST, trackIndex);
        }
        else {
          requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, trackIndex);
        }
      }
      break;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(SET_ALARM_REQUEST, trackIndex);
        }
        else {
          requestWriteSettingsPermission(SET_ALARM_REQUEST, trackIndex);
        }
      }
      break;
    case 4:
      // The share text for a row is built from that row's item, falling back to the station name
      // when buildNowPlayingText returns empty.
      if (shareAllowed) {
        Intent sendIntent = null;
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            String nowPlaying = buildNowPlayingText(item);
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
            }
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
      break;
    // Track info: the item becomes pendingTrack and progress dialog 3 opens; onPrepareDialog
    // starts the actual fetch.
    case 6:
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          item.type.isLiveStream();
          pendingTrack = item;
          showDialog(3);
        }
      }
      break;
    case 11:
      // Download then play: a PendingIntent that plays this track through AudioService carries the
      // playlist id, the manager prefix, the title and a second PendingIntent that reloads the
      // playlist file. Live streams and items that are not downloadable are skipped.
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          // Each PendingIntent gets its own request code from RequestCodes.next, so one built for
          // another track is not matched and reused.
          int code = RequestCodes.next();
          Playlist serviceList = playlist;

          String itemTitle = item.title;
          Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
          if (serviceList != null) {
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", serviceList.id);
          }
          intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
              Radio112771_PlaylistManager.getActionPrefix());
          if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", itemTitle);
          }
          Intent loadIntent = Radio112771_PlaylistManager.createLoadIntent(this, "Radio112771_playlist.json");
          intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);
          if (pendingIntent != null) {
            // A bound cache service receives the request directly; otherwise a DOWNLOAD intent
            // starts the service with the same autoplay intent.
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true, pendingIntent);
            }
            else {
              Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
              serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(serviceIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      // Download only, with autoplay off, under the same downloadable and not-live rules as above.
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.downloadFile(item.uri);
          }
          else {
            Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
            serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
            startService(serviceIntent);
          }
        }
      }
      break;
    case 13:
      // Cancelling a download needs the bound cache service; with no binding nothing happens.
      if (playlist != null && audioCacheService != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14:
    case 15:
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only when the selected row is the service's current track on this
      // playlist.
      if (audioService != null && playlist != null) {
        boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex);
        if (playingSelectedTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
    case 17:
      if (audioService != null && playlist != null) {
        boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex);
        if (playingSelectedTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;
    case 18:
      // Resets the row's saved progress to 0. If the row is the current track, playback stops
      // first. The list is redrawn only when something changed.
      boolean needsReset = false;
      if (audioService != null && playlist != null) {
        boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex);
        if (playingSelectedTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          }
          needsReset = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          needsReset = true;
        }
        if (needsReset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      // Removal from the cache goes to the bound service directly, or otherwise through a DELETE
      // intent.
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteFromCache(item.uri);
          }
          else {
            Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
            startService(serviceIntent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }

    // Every group handled above reports handled, even when its checks meant nothing was done.
    return true;
  }

  void showTrackInfo(final AudioItem item, final ListenerStats result) {
    // The task and pending item are cleared right away; the dialog work is posted to the main
    // thread because callers may run elsewhere.
    trackInfoTask = null;
    pendingTrack = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);

          String description;

          // With stats, the title becomes the item title, two line separators and the song title,
          // for example "Station", blank line, "Song". The description lists online or offline,
          // chosen by status being nonzero, then current and unique listeners, peak, maximum and
          // bitrate, one per line.
          if (result != null && result != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = trackInfoTitle + eol + eol + result.getSongTitle();
            }
            description = ((result.status != 0) ?
                Radio112771.this.getString(R.string.metadata_status_online) :
                Radio112771.this.getString(R.string.metadata_status_offline)) +
                eol + getString(R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners) +
                eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
                eol + getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            description = "";
          }

          trackInfoShoutcast = description;
          // Artist, album and year are always blank on this path, so those rows stay hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  @Override protected Dialog onCreateDialog(int id) {
    // Dialog 2 inflates a fresh info view each time it is created; OK or cancel clears
    // showingTrackInfo. Dialog 3 is the indeterminate progress dialog.
    Dialog dialog;

    switch (id) {
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialogInterface, int i) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public final void onCancel(DialogInterface dialogInterface) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progDialog = new ProgressDialog(this);
      progDialog.setMessage(getString(R.string.getting_track_info));
      progDialog.setIndeterminate(true);
      progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one.
        @Override public final void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrack = null;
            removeDialog(3);
          }
        }
      });
      dialog = progDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  private boolean isNewBadHtml(String html) {
    // True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
    // non-null uri counts.
    return html != null && !html.equals(lastBadHtml);
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The title falls back to track_has_no_title. Each labelled row (heading, line and text) is
    // shown only when its string is non-empty and hidden with GONE otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String title;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          }
          else {
            title = getString(R.string.track_has_no_title);
          }
          titleView.setText(title);
        }

        View nameView1 = trackInfoView.findViewById(R.id.artist_heading);
        View colon1 = trackInfoView.findViewById(R.id.artist_line);
        TextView entryView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (nameView1 != null) {
            nameView1.setVisibility(View.VISIBLE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.VISIBLE);
          }
          if (entryView1 != null) {
            entryView1.setText(trackInfoArtist);
            entryView1.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (nameView1 != null) {
            nameView1.setVisibility(View.GONE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.GONE);
          }
          if (entryView1 != null) {
            entryView1.setVisibility(View.GONE);
          }
        }

        nameView1 = trackInfoView.findViewById(R.id.album_heading);
        colon1 = trackInfoView.findViewById(R.id.album_line);
        entryView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (nameView1 != null) {
            nameView1.setVisibility(View.VISIBLE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.VISIBLE);
          }
          if (entryView1 != null) {
            entryView1.setText(trackInfoAlbum);
            entryView1.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (nameView1 != null) {
            nameView1.setVisibility(View.GONE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.GONE);
          }
          if (entryView1 != null) {
            entryView1.setVisibility(View.GONE);
          }
        }

        nameView1 = trackInfoView.findViewById(R.id.year_heading);
        colon1 = trackInfoView.findViewById(R.id.year_line);
        entryView1 = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (nameView1 != null) {
            nameView1.setVisibility(View.VISIBLE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.VISIBLE);
          }
          if (entryView1 != null) {
            entryView1.setText(trackInfoYear);
            entryView1.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (nameView1 != null) {
            nameView1.setVisibility(View.GONE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.GONE);
          }
          if (entryView1 != null) {
            entryView1.setVisibility(View.GONE);
          }
        }

        nameView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        colon1 = trackInfoView.findViewById(R.id.shoutcast_line);
        entryView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (nameView1 != null) {
            nameView1.setVisibility(View.VISIBLE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.VISIBLE);
          }
          if (entryView1 != null) {
            entryView1.setText(trackInfoShoutcast);
            entryView1.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (nameView1 != null) {
            nameView1.setVisibility(View.GONE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.GONE);
          }
          if (entryView1 != null) {
            entryView1.setVisibility(View.GONE);
          }
        }

        nameView1 = trackInfoView.findViewById(R.id.description_heading);
        colon1 = trackInfoView.findViewById(R.id.description_line);
        entryView1 = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (nameView1 != null) {
            nameView1.setVisibility(View.VISIBLE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.VISIBLE);
          }
          if (entryView1 != null) {
            entryView1.setText(trackInfoDescription);
            entryView1.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout has measured the description text.
              scrollView.post(new Runnable() {
                @Override public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (nameView1 != null) {
            nameView1.setVisibility(View.GONE);
          }
          if (colon1 != null) {
            colon1.setVisibility(View.GONE);
          }
          if (entryView1 != null) {
            entryView1.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the fetch for pendingTrack. A live stream gets listener stats unless its
      // uri failed last time; a success with non-empty stats clears lastBadHtml and an error
      // records the uri.
      final AudioItem item = pendingTrack;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrack = item;
            ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {
              @Override public final void onLoaded(ListenerStats stats) {
                if (stats != ListenerStats.empty()) {
                  lastBadHtml = null;
                }
                showTrackInfo(item, stats);
              }

              @Override public final void onError(String url, int errorCode) {
                ListenerStats stats = ListenerStats.empty();
                lastBadHtml = item.uri;
                showTrackInfo(item, stats);
              }
            };
            ListenerStatsTask task = new ListenerStatsTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, ListenerStats.empty());
          }
        }
        else {
          pendingTrack = item;

          // For non-live items both callbacks pass empty stats to showTrackInfo, so the dialog
          // shows only the item's title and description.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override public final void onTrackInfo(TrackInfo info) {
              ListenerStats stats = ListenerStats.empty();
              showTrackInfo(item, stats);
            }

            public final void taskFailed(ListenerStats stats) {
              showTrackInfo(item, ListenerStats.empty());
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;

            try {
              String fileName = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // The playlist folder prefixes asset names: folder "music" and uri "a.mp3" give
              // "music/a.mp3", while an empty or missing folder gives "a.mp3".
              String videoPathname
                  = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(videoPathname)});
            }
            catch (IOException ioe) {
              // When the asset cannot be opened, the dialog still appears, built from the item's
              // own title and description.
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override public final void run() {
                    removeDialog(3);

                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else {
            StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // With no pending track, for example when the dialog is rebuilt after the fetch ended, the
        // progress dialog closes.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override public final void run() {
              removeDialog(3);
              showingTrackInfo = false;
              pendingTrack = null;
            }
          });
        }
      }
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // broadcastManager must be set before onStart registers any receiver.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio112771_activity_title);

    // The stub inflates the radio controls layout. Passing NO_ID as the inflated id keeps the id
    // set inside that layout.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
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

    // The layout must contain R.id.recycler, because recyclerView is used afterwards without a
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultNameRes == -1) {
      defaultNameRes = StationNames.getDefaultId(this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // Saved state is restored before the playlist load below, which depends on whether track
      // info is being restored.
      restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
      pendingTrack = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_KEY);
      // A saved pending track means a fetch was interrupted, which counts as restoring track info.
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressWanted = savedInstanceState.getBoolean(PROGRESS_WANTED_KEY);
      refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }
    else {
      restoringTrackInfo = false;
    }

    // Check for auto-play parameters.
    Intent intent = getIntent();
    boolean handleIntent = false;
    if (intent != null) {
      // Remember a requested track and play it once the service binds to the activity.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      handleIntent = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play starts only on a fresh launch that did not come from a notification. For example,
    // a launch with fromNotification true gives false, and a recreation with a bundle gives false.
    autoPlayPending = (savedInstanceState == null) && !handleIntent;

    // When the manager is not already busy, an expandable list is loaded from the file and any
    // other list is built inline from resources and shown at once.
    if (!Radio112771_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio112771_track_types, R.array.Radio112771_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        // The load asks for a one-day maximum age normally, and 0 when the track info dialog is
        // showing or being restored.
        long loadTime = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(loadTime);
      }
      else {
        // Create the playlist from the array resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112771/radio_playlist_485542_504518_112771";
        Playlist.PlaylistExpander configured = builder.addTracks(this, R.array.Radio112771_track_files,
            R.array.Radio112771_track_titles, R.array.Radio112771_track_descriptions,
            R.array.Radio112771_track_types);

        configured.source = Playlist.PlaylistSource.AUTOMATIC;
        configured.shuffleMode = getShuffleMode();
        configured.repeatMode = Playlist.RepeatMode.OFF;
        configured.ownerClassName = getClass().getName();

        playlist = configured.build();
        refreshPlaylistView();
      }
    }
    else {
      // Loading is already in progress.
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy, the flags are recomputed; on recreation they
        // keep the bundle values.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio112771_track_types, R.array.Radio112771_track_files);
      }

      if (Radio112771_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Make sure hardware buttons control audio volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the text color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Builds "title (artist, album, year) url" with missing parts left out, then wraps it in
   * listening_to. For example, title "Song", line1 "Band", line3 "1999" and a url give "Song
   * (Band, 1999) " followed by the url. Without a title the url alone is used; with neither,
   * the result is an empty string.
   */
  private String buildNowPlayingText(AudioItem track) {
    String nowPlayingText = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }

        if (track.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + track.uri;
        }

        nowPlayingText = title;
      }
      else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = track.uri;
        }
      }
    }

    nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

    return nowPlayingText;
  }

  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    // The mode goes to the service, the local playlist and the REPEAT_MODE preference; a toast
    // appears only when a message is given.
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
    // The mode is set on both the local and the service playlist, which may be the same object,
    // and is stored under PLAYLIST_MODE, which getShuffleMode reads first.
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }

    Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = newMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only when playing and the service is on this playlist; otherwise play shows. For
    // example, with another station playing, the play button is visible here.
    boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isThisPlaylist) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track and
   * playback state.
   */
  private void syncWithService(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      // With no service playlist, the index search is skipped and only setPlaylist runs below.
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // When the service's list equals the activity's playlist, the index search is skipped and
        // only the playback state is copied.
        if (!serviceList.equals((Object) playlist)) {
          // A service on a different playlist is left untouched; the method returns before
          // setPlaylist.
          if (!serviceList.isSamePlaylist(loadedPlaylist)) {
            return;
          }

          // Find the index in the loaded playlist of the item the service is playing.
          int currentIndex = serviceList.getCurrentIndex();
          // The service list's index is trusted only when the item at that index is the service's
          // current item. Otherwise the loaded list is searched by item, then by uri. For example,
          // index 3 holding a different item starts the search.
          if (currentIndex == -1 ||
              !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = loadedPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }

          // An index of -1 leaves the loaded list's own current index unchanged.
          if (loadedPlaylist.isValidIndex(currentIndex)) {
            loadedPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The loaded list takes over the service's playback state, so its rows show the right
        // state.
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Both SetRingtoneService outcomes are matched, and neither changes the UI.
      String action = intent.getAction();
      if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is on this playlist, so another station's events
      // do not change this screen.
      if (!isPlayingThisPlaylist()) {
        // The broadcast isn't about the playlist this activity is managing.
        return;
      }

      if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must hold a PlaybackState constant name; valueOf throws otherwise.
        String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(stateName)) {
        // Preparing shows the now-playing text and the pause button and resets the time. Stopped
        // resets time and buttons and blanks the title unless it already reads no_track. Playing
        // refreshes the UI and steadies the time. Paused starts the blink.
        case Preparing:
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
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
          if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
          }
          if (statusText != null &&
              !statusText.equals(Radio112771.this.getString(R.string.no_track))) {
            setTitleText("");
          }
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        default:
          break;
        }

        // Every state change redraws the list so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra is in milliseconds and defaults to 0.
          int ms = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
          seekBar.setProgress(ms);
          setTimeText(TimeFormatter.format(ms));
        }
        else {
          int ms = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(ms));
        }
      }
      else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. When the service is stopped and the title does not already
        // read no_track, the title is blanked instead of showing the new text.
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        }
        else if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(Radio112771.this.getString(R.string.no_track))) {
          status = "";
        }
        setTitleText(status);
      }
      else if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED falls through with no action; ERROR shows its message as the title when
        // one is present.
        String error = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
        if (error != null) {
          setTitleText(error);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean setLoadedPl = false;
        // Whether the service should take the loaded list is decided against the previous
        // playlist, before the field is replaced. The service takes it if it has no list or the
        // same one.
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          setLoadedPl = true;
        }

        // A loaded list always gets the saved repeat mode and the current shuffle mode, whatever was
        // stored with it.
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded list is synced with the service, shown, saved back and handed over, and then
        // the controls and blink state are updated.
        Playlist loadedPlaylist = Radio112771_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = loopMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          refreshPlaylistView();
          savePlaylist();
          if (setLoadedPl) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, minus the save and the UI refresh. The spinner stops whether or
        // not a list arrived.
        boolean setLoadedPl = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          setLoadedPl = true;
        }

        Playlist.RepeatMode loopMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio112771_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = loopMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          refreshPlaylistView();
          if (setLoadedPl) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      }
      else if (!"com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlevan.usaeasylistening.Radio112771.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusCodeString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
        if (statusCodeString != null) {
          // Only ERROR_EXPANDING has an effect, stopping the spinner. A status string that is not
          // a PlaylistStatus name makes valueOf throw.
          PlaylistStatus code = PlaylistStatus.valueOf(statusCodeString);
          switch (code) {
          case ERROR_LOADING:
          case ERROR_SAVING:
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
     * resetTrackInfo clears the fetch task and the pending item without touching any dialog;
     * updateTrackInfoViews only resets the saved scroll offset.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrack = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
