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
 * Acts as its own listener for the control buttons and for the list adapter's row clicks and row
 * context menus, so those callbacks all come back into this class.
 */
public class Radio112756 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * One checker is shared by every instance of this activity; isParentReachable queries it with
   * the "material" argument.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop,
   * through the same LocalBroadcastManager as the other receivers.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Turns AudioService broadcasts into updates of the title, time text, seek bar, blink state and
   * play/pause buttons of this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Make sure this is for the correct activity and playlist
      if (!isPlayingThisPlaylist()) {
        // The service also plays playlists from other screens; their broadcasts must not change
        // this screen's controls.
        return;
      }

      // The STATE extra must hold the exact name of a PlaybackState constant. Enum valueOf throws
      // IllegalArgumentException for any other name and NullPointerException when the extra is
      // missing.
      if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          case Stopped:
            resetSeekBar(Radio112756.this);
            updatePlayPauseButtons(false);
            resetBlink(Radio112756.this);
            // The title is cleared only when it isn't the "no track" text, so that message stays
            // on screen after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // A paused track keeps showing its position, and the time text blinks until a later
          // state calls resetBlink.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking(Radio112756.this);
            break;

          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            resetBlink(Radio112756.this);
            break;

          // Preparing counts as playing for the buttons, so pause is shown while the track
          // buffers, and the seek bar and clock restart from zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink(Radio112756.this);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          default:
            break;
        }

        // Refresh the list view so that the currently-playing row will be updated
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Every state change redraws all rows, because the highlighted row and its cache or
        // playback state can change at the same time.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
        // The time text is updated whether or not a seek bar has been found; the seek bar is moved
        // only when it exists.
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
        // An empty or missing text shows the "no track" string. A real text is blanked when the
        // service is already stopped, the same way the Stopped branch clears the title.
        String msg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            msg = "";
          }
        }
        setTrackTitle(msg);
      }
      else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
        // A null error message leaves the current title in place.
        String msg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Receives the results of the LOAD, EXPAND and SAVE intents sent to the playlist manager. The
   * new playlist itself is read from Radio112756_PlaylistManager.getCurrentPlaylist, not from the
   * broadcast.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean playItems = false;
      String action = intent.getAction();
      
      if ("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playItems is computed before the playlist field is replaced, so it tests whether the
        // service was playing the playlist this screen showed before the reload, or had none at
        // all.
        playItems = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat comes from the saved REPEAT_MODE on every load. Shuffle comes from getShuffleMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // REPEAT_MODE must be a RepeatMode constant name or valueOf throws. Shuffle follows the
        // same saved-preference-first rule as everywhere else.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // A null result means nothing was handed over, and the broadcast is then ignored apart
        // from the shuffle and repeat lookups.
        Playlist loadedPlaylist = Radio112756_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Bring the audio service's playlist in line with the one we've just loaded
          syncPlaylist(Radio112756.this, playlist);

          refreshAdapter();
          // The loaded playlist is written straight back, so it is saved with the shuffle and
          // repeat modes just applied to it.
          savePlaylist();

          // If we just reloaded the playlist we were already playing, update audioService's playlist
          if (playItems) {
            // The service is given the new object only when it already played this playlist, which
            // keeps the service on another screen's playlist untouched.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();

          // Blink the time if this playlist's track is paused
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking(Radio112756.this);
          }
        }
      }
      else if ("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file was usable, so the list is rebuilt from resource arrays; that rebuild
        // answers later with PLAYLIST_EXPANDED.
        loadExpandedPlaylist();
      }
      else if ("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Works like PLAYLIST_LOADED but without a save here, because the EXPAND intent already
        // asks the manager to save after expanding.
        playItems = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Radio112756_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(Radio112756.this, playlist);

          refreshAdapter();

          // If we just reloaded the playlist we were already playing, update audioService's playlist
          if (playItems) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh spinner is hidden even when no expanded playlist came back, so it cannot
        // stay stuck.
        hideRefreshProgress();
      }
      else if ("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING has an effect: it hides
        // the spinner that loadExpandedPlaylist started.
        String statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that makes each cache entry of the playlist agree with the files on storage
   * and with what the audio service is playing. It returns a Boolean that tells onPostExecute
   * whether rows need to be redrawn.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * The activity the task works on. It has to be assigned before execute, because doInBackground
     * dereferences it without a null check.
     */
    Radio112756 radio;

    @Override
    protected Object doInBackground(Object[] params) {
      int i;
      AudioItem item = null;
      String uri = null;
      boolean isCurrentSet = false;
      int count;
      boolean autoDownload = false;
      boolean cacheEnabled = false;
      CacheItem cacheItem = null;
      CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

      boolean modified = false;
      // Without both a playlist and a bound cache service, nothing is checked and the result is
      // false.
      if (radio.playlist != null) {
        if (radio.cacheService != null) {
          cacheEnabled = CacheSettings.isCacheEnabled();
          autoDownload = CacheSettings.isAutoDownloadEnabled();

          if (radio.audioService != null) {
            // When the service plays another playlist, the empty item is used for the comparisons
            // below in place of its current item.
            isCurrentSet = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            item = isCurrentSet ? radio.audioService.getCurrentItem() : AudioItem.empty();
            count = radio.playlist.size();
            // Cancellation is checked once per row, so onStop's cancel stops the loop at the next
            // item.
            for (i = 0; i < count && !isCancelled(); i++) {
              AudioItem playlistItem = radio.playlist.getItem(i);
              if (playlistItem != null) {
                uri = playlistItem.uri;
                boolean isCurrentUri = playlistItem.isSameAs(item);

                // Sync cache state information with external files and audio service states
                if (radio.cacheService.hasEntry(uri)) {
                  cacheItem = radio.cacheService.getCacheItem(uri);
                  // An entry flagged as downloaded whose file is missing, or any flagged entry
                  // while caching is disabled, loses its flag but keeps its entry.
                  if (cacheItem.downloaded) {
                    if (!cacheEnabled || !isCachedFile(radio, cacheItem.fileName)) {
                      // File is not in external cache but we think it is
                      // Mark it as not added and don't delete the entry
                      radio.cacheService.setItemFlag(uri, false);
                      modified = true;
                    }
                  }
                  else {
                    // An unflagged entry in the DOWNLOADED state is repaired either way: flagged
                    // if the file exists, reset to NONE if it doesn't. Both count as a change.
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      if (cacheEnabled && isCachedFile(radio, cacheItem.fileName)) {
                        // File exists but is not marked as added
                        radio.cacheService.setItemFlag(uri, true);
                      }
                      else {
                        // File is not in external cache but we think it is
                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }
                      modified = true;
                    }
                  }

                  cacheState = cacheItem.state;
                  // With auto-download on, queued items are started here, but only downloadable
                  // ones that aren't live streams.
                  if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                    // See if the file needs to be started
                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                      radio.cacheService.downloadFile(playlistItem.uri);
                    }
                  }
                  else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                    // A PLAYING or STREAMING state left on any row other than the service's
                    // current item of this playlist is stale, so it becomes STOPPED.
                    if (!isCurrentSet || !isCurrentUri) {
                      radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      modified = true;
                    }
                  }
                }

                // Sync playing tracks with the cache service state
                if (isCurrentSet && isCurrentUri) {
                  // This runs after the stale-state check, so the current row always ends with the
                  // service's live state: STREAMING, PLAYING or PAUSED. A stopped current row is
                  // left as it was.
                  if (radio.audioService.isPlaying()) {
                    if (radio.audioService.isStreaming()) {
                      radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                      modified = true;
                    }
                    else {
                      radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                      modified = true;
                    }
                  }
                  else if (radio.audioService.isPaused()) {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                    modified = true;
                  }
                }
              }
            }
          }
          else {
            // The audio service is not running
            count = radio.playlist.size();
            // With no audio service bound, only the file-versus-flag check runs and playback
            // states are not touched.
            for (i = 0; i < count && !isCancelled(); i++) {
              AudioItem playlistItem = radio.playlist.getItem(i);
              if (playlistItem != null) {
                uri = playlistItem.uri;

                // Make sure the cache state matches the external files
                if (radio.cacheService.hasEntry(uri)) {
                  cacheItem = radio.cacheService.getCacheItem(uri);
                  if (cacheItem.downloaded) {
                    if (cacheEnabled && isCachedFile(radio, cacheItem.fileName)) {
                      // Cache item indicates we should have the file on storage and we do
                    }
                    else {
                      // File is not in external cache but we thought it was
                      // Mark it as not added and don't delete the entry
                      radio.cacheService.setItemFlag(uri, false);
                      modified = true;
                    }
                  }
                  else {
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      // Make sure cache state and actual file state are the same
                      if (cacheEnabled && isCachedFile(radio, cacheItem.fileName)) {
                        // File exists but is not marked as added
                        radio.cacheService.setItemFlag(uri, true);
                      }
                      else {
                        // File is not in external cache but we think it is
                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }
                      modified = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Boxed so that onPostExecute can unbox it; every path returns a non-null value.
      return (new Boolean(modified));
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;
      // Rows are redrawn only when something changed and the task wasn't cancelled meanwhile.
      if (!isCancelled() && modified && radio.recycler != null) {
        RecyclerView.Adapter adapter = radio.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Stays -1 until onCreate replaces it with StationNames.getDefaultId. It is passed to
   * StationNames.getName when a share message has no track text.
   */
  int accentColor = -1;
  /**
   * The last text given to setTrackTitle, stored even when no title view exists. It is compared
   * with the "no track" string and saved as "StatusText".
   */
  private String statusText;
  /**
   * Background color of the controls bar, set from the toolbar swatch.
   */
  private int accentColorBar;
  /**
   * Sound type of a request that is waiting for permission: 1 ringtone, 2 notification, 3 alarm,
   * as mapped in setSoundWithPermission; -1 means none. It is also used as the permission request
   * code.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist row for that waiting request, or -1. Every outcome of a dialog or permission result
   * resets both fields to -1.
   */
  private int pendingPermissionTrack = -1;
  /**
   * Refreshed in onStart from PodcastPreferences.getPlayerType.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * The receiver fields are null whenever they are not registered. onStart registers only the null
   * ones, and onStop unregisters them and sets them back to null.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  /**
   * One Toast is kept and reused by showToast, so a new message replaces the one on screen.
   */
  private Toast toast = null;
  private int textColor = 0xdfffffff;
  private int textColorAlt = 0xdfffffff;
  /**
   * Set when the audio connection is made and cleared only in onDestroy; every use checks it for
   * null.
   */
  private AudioService audioService;
  /**
   * serviceBound and serviceStarting together decide whether onStart binds and whether onStop
   * unbinds. serviceStarting is set before bindService, so a second onStart before the connection
   * arrives doesn't bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean cacheBound;
  /**
   * These three flags gate both the context-menu entries and the handlers for setting a row as a
   * system sound.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * shareEnabled gates the row share entry; shareAction decides whether the toolbar share item is
   * shown always or removed.
   */
  private boolean shareEnabled = true;
  private boolean shareAction = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Which visibility the blink runnable applies next; it flips on each tick.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created on the thread that builds the activity, so runnables posted here from the track-info
   * callbacks run there.
   */
  private final Handler handler = new Handler();
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * On each tick of BlinkTimer the time view is shown or hidden and the flag is flipped.
   * resetBlink stops the timer and forces the view visible, so it is never left hidden.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });
  private int rotation = -1;
  /**
   * True while the track-info dialog is open; cleared by its OK button or by cancelling it, and
   * saved across recreation.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo strings are filled by fillTrackInfo and read by onPrepareDialog. They go through
   * the instance-state bundle so a recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The row whose details are being fetched. onPrepareDialog for the progress dialog reads it to
   * start the fetch, and it is saved as "GettingTrackInfo".
   */
  AudioItem pendingItem;
  private View trackInfoView;
  /**
   * The fetch in progress. It is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask metadataTask;
  /**
   * Declared volatile so a write from another thread is seen here. It is saved as "LastBad7Html"
   * and compared with a stream URI before stream stats are fetched.
   */
  volatile String lastBadHtml;
  /**
   * Row index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1. It
   * is cleared once auto-play has been tried.
   */
  private int autoPlayTrack = -1;
  /**
   * Whether the track list comes through the playlist manager; decided by Playlist.isExpandable
   * and saved across recreation.
   */
  private boolean expandable;
  /**
   * Set on a fresh start that didn't come from the notification, so that track 0 is played once
   * the playlist and the service are both ready.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Keeps the refresh menu item in the menu; it is set whenever the playlist is expandable.
   */
  private boolean refreshPending;
  /**
   * Scroll offset of the track-info text, restored after the dialog is laid out.
   */
  int trackInfoScrollY;
  private LocalBroadcastManager broadcastManager;
  /**
   * Refresh menu item; it is null until the options menu exists, and showRefreshProgress defers
   * its spinner until then.
   */
  private MenuItem refreshItem;
  /**
   * Spinner requested before the menu existed; onCreateOptionsMenu starts it.
   */
  private boolean refreshInProgress;
  /**
   * The playlist shown in the list. It may be the same object the audio service holds, after
   * onServiceConnected adopts the service's copy.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;
  /**
   * Cancelled and cleared in onStop so it doesn't outlive the screen.
   */
  private CacheSyncTask syncTask;
  
  /**
   * Connection to AudioService. On connect it reconciles the two playlists and then carries out
   * any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a ServiceBinder. The service comes from its serviceRef; if that yields
      // null, the later null checks skip all playlist work.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      // Refreshes title and time right away, because broadcasts sent before the binding weren't
      // matched to this playlist.
      updateNowPlaying();

      // Blink the time if this playlist's track is paused
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking(Radio112756.this);
      }

      // When service binds, see if service playlist is different from current playlist
      if (playlist != null && audioService != null) {
        // An empty service playlist counts as none, and the service is then given this screen's
        // playlist.
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioPlaylist)) {
            // The service's object is adopted, so list highlighting and current index follow the
            // service directly.
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }
        else {
          // The service has no playlist yet, so give it ours
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Play requested track immediately if caller so desires
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // Auto-play runs only when it wouldn't cut off anything: the service is stopped, or it is
        // paused on another playlist. Paused on this playlist gives false. The explicit row wins
        // over track 0, and both flags are cleared even when play was refused, so auto-play is
        // tried at most once.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. On connect it points the service at the shared cache file and
   * folds this screen's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;

      // The switch to the shared file comes first, so the merge adds the per-screen entries into
      // it.
      cacheService.switchToFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio112756_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The retry loader is dropped along with the connection.
      retryCallback = null;
    }
  };

  private PlaylistLoader retryCallback;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  
  /**
   * Moves the seek bar and time text to the service's position and posts itself again after 1000
   * ms while the service is playing. It stops once playback stops or the service reference is
   * gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Returns without posting again, which ends the update cycle.
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the service has none, and the clock shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }

        // The posting view is the seek bar if it exists, otherwise the time view.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Builds the share text for a row: the title, then artist, album and year in parentheses, joined
   * by commas, and the URI for remote items. For example, title "Song", artist "A", no album and
   * year "1999" gives "Song (A, 1999)".
   */
  private String buildNowPlayingText(AudioItem item) {
    String string = "";
    if (item != null) {
      String trackStr = item.title;
      if (trackStr != null && trackStr.length() > 0) {
        String artStr = item.artist;
        String albumStr = item.album;
        String yearStr = item.year;
        
        boolean haveArt = (artStr != null && artStr.length() > 0);
        boolean haveAlbum = (albumStr != null && albumStr.length() > 0);
        boolean haveYear = (yearStr != null && yearStr.length() > 0);
        
        // When none of the three is set, the bare title is used.
        if (haveArt || haveAlbum || haveYear) {
          string = trackStr + " (";
          if (haveArt) {
            string += artStr;
            if (haveAlbum) {
              string += ", " + albumStr;
            }
            if (haveYear) {
              string += ", " + yearStr;
            }
          }
          else if (haveAlbum) {
            string += albumStr;
            if (haveYear) {
              string += ", " + yearStr;
            }
          }
          else if (haveYear) {
            string += yearStr;
          }
          string += ")";
        }
        else {
          string = trackStr;
        }
        
        // A remote item adds its URI after a space, so the shared text carries a link to the
        // stream.
        if (item.isRemote()) {
          if (string.length() > 0) {
            string += " ";
          }
          string += item.uri;
        }
      }
      else {
        // Without a title the URI alone is used, and without either the text is empty.
        trackStr = item.uri;
        if (trackStr != null && trackStr.length() > 0) {
          string = item.uri;
        }
      }
    }
    
    // An item with neither title nor URI gives listening_to with an empty argument; the share code
    // compares against exactly that text and swaps in the station name.
    return getString(R.string.listening_to, string);    
  }
  
  /**
   * Second step of setting a system sound, after write-settings access. The type and row are
   * stored first so the permission result can finish the job; when storage permission is already
   * granted, the sound is set at once.
   */
  private void setSoundWithPermission(int type, int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, the app's own dialog is shown first, and the
      // request is made only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // The request code is the stored type, so onRequestPermissionsResult maps it back to
              // ringtone, notification or alarm.
              case DialogInterface.BUTTON_POSITIVE: {
                // Ask for permission
                ActivityCompat.requestPermissions(
                    Radio112756.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType
                );
                break;
              }
          
              // Declining or dismissing clears the waiting request, so a later permission result
              // can't act on it.
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener =  new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showPermissionDialog(message, listener, onCancelListener);
      }
      else {
        // No rationale needed: the request is made directly, again with the type as request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Permission already granted
      switch (type) {
        // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm; any other
        // type does nothing.
        case 1: 
          setSoundFromItem(track, RingtoneManager.TYPE_RINGTONE);
          break;
          
        case 2: 
          setSoundFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
          
        case 3: 
          setSoundFromItem(track, RingtoneManager.TYPE_ALARM);
          break;
          
        default: {
          break;
        }
      }
      // The request is finished here, so the waiting state is cleared.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
   * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.action.LOAD", null, this, Radio112756_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112756_playlist.json");
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }
  
  /**
   * Called with a finished metadata result. The fetch state is cleared at once, and the dialog
   * work is posted to the handler so it runs on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      // The progress dialog is removed, not only dismissed, so the next request builds it again
      // and onPrepareDialog starts a new fetch. The scroll offset is reset for the new content.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(Radio112756.this, item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sets the shuffle mode on this screen's playlist and on the service's, which may be the same
   * object, and saves it under PLAYLIST_MODE, the key getShuffleMode reads first.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }
    
    // commit writes synchronously, so the saved mode is in place before any later read.
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Repeat is handed to the service through its own setter and saved under REPEAT_MODE, which the
   * playlist broadcasts read on every load.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Fills the dialog fields for a live stream. Artist, album and year are always cleared, and the
   * listener statistics become a multi-line block.
   */
  static void fillTrackInfo(Radio112756 activity, AudioItem item, ListenerStats stats) {
    String trackDetailListenersStr = "";
    // A null stats object, or the very object that ListenerStats.empty() returns, means no
    // statistics, and the title is the item title alone.
    if (stats != null && stats != ListenerStats.empty()) {
      String nl = System.getProperty("line.separator");
      // When the server reports a song title, it follows the item title after a blank line:
      // "Station", a line break, an empty line, then "Live Hit".
      activity.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
      trackDetailListenersStr = activity.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                                activity.getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                                activity.getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                                activity.getString(R.string.metadata_bitrate, stats.bitrate);
    }
    else {
      activity.trackInfoTitle = item.title;
    }
    activity.trackInfoShoutcast = trackDetailListenersStr;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }
  
  /**
   * The same click listener serves both buttons and tells them apart by its which argument.
   * Cancelling by back or outside touch goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok,listener)
    .setNegativeButton(android.R.string.cancel,listener)
    .setOnCancelListener(onCancelListener)
    .create()
    .show();
  }

  /**
   * Shows exactly one of play and pause. Pause is shown only when the service is playing this
   * screen's playlist, so playback from another screen shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The buttons are looked up once and kept in fields; if a layout lacks one, only the other is
    // changed.
    boolean playing = (isPlaying && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * True only when the cache service maps the stored name to a local path and a file exists there.
   * With no cache service or an empty name, the answer is false.
   */
  static boolean isCachedFile(Radio112756 radio, String absolutePath) {
    boolean result = false;
    if (radio.cacheService != null && absolutePath != null && absolutePath.length() > 0) {
      String localPath = radio.cacheService.getCachePath(absolutePath);
      File file = new File(localPath);
      result = (file != null && file.exists());
    }
    return result;
  }
  
  /**
   * True for any non-null URI other than lastBadHtml; when lastBadHtml is null, every non-null URI
   * is counted as different.
   */
  private boolean isDifferentFromLastHtml(final String contentStr) {
    return (contentStr != null && !contentStr.equals(lastBadHtml));
  }
  
  /**
   * First step of setting a system sound. The type and row are stored, and a dialog explains the
   * need before it opens the system write-settings page.
   */
  private void requestSettingsPermission(int type, int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    
    String message = Radio112756.this.getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
            // Request code 50 is the one onActivityResult checks to continue with the storage
            // permission step.
            startActivityForResult(intent, 50);
            break;
          }
      
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener =  new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showPermissionDialog(message, listener, onCancelListener);
  }
  
  /**
   * Hands a freshly loaded playlist to the service while keeping the service's current track. A
   * playlist that is not the one the service is playing is never given to it; a service with no
   * playlist gets it directly.
   */
  static void syncPlaylist(Radio112756 activity, Playlist playlist) {
    if (activity.audioService == null || playlist == null) {
      return;
    }
    
    // A service with no playlist skips the index matching and receives the new list as it is.
    Playlist audioPlaylist = activity.audioService.getPlaylist();
    if (audioPlaylist != null) {
      Playlist.prepare();
      // At both call sites the parameter is activity.playlist, so this compares the service's
      // playlist with the one just loaded; the matching is skipped when they are the same object.
      if (!audioPlaylist.equals((Object)activity.playlist)) {
        // The service is busy with another playlist, so it keeps it and nothing is handed over.
        if (!audioPlaylist.isSamePlaylist(playlist)) {
          return;
        }

        // Make sure we don't skip over the current track
        int playingIndex = audioPlaylist.getCurrentIndex();
        // The service's stored index is trusted only when it still points at its current item;
        // otherwise that item is looked up in the new list. For example, a stale index 4 with the
        // item now at row 6 gives 6.
        if (playingIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playingIndex), activity.audioService.getCurrentItem())) {
          AudioItem item = activity.audioService.getCurrentItem();
          if (item != null) {
            // Match by item first, then by uri
            playingIndex = playlist.indexOf(item);
            // Matching by item comes first. When the new list built equal items differently, the
            // URI match is the fallback.
            if (playingIndex == -1) {
              playingIndex = playlist.indexOfUri(item.uri);
            }
          }
          else {
            playingIndex = -1;
          }
        }

        // With no match the index is -1, and the new playlist keeps whatever current index it had.
        if (playlist.isValidIndex(playingIndex)) {
          playlist.setCurrentIndex(playingIndex);
        }
      }
      // The service's state is copied so that savePlaybackState stores the real player state with
      // this playlist.
      playlist.playerState = activity.audioService.getPlaybackState();
    }
    activity.audioService.setPlaylist(playlist);
    activity.audioService.playerType = 3;
  }
  
  /**
   * Ignores empty messages and reuses the single Toast, so quick successive messages replace each
   * other instead of queueing.
   */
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
  
  private void applyToolbarColors(int color) {
    // -1 means take the text color from the toolbar theme
    if (color == -1) {
      // -1 takes the text color from the toolbar theme; with no such theme, the current textColor
      // stays.
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      textColor = color;
    }
    
    // The secondary color defaults to the main one and is replaced only when a toolbar theme is
    // found.
    textColorAlt = textColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      textColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), textColor);
    }
    
    // Apply text colors where needed
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(textColor);
    }
    
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(textColor);
    }
    
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Final step of setting a system sound. Refusals are reported as toasts; when every check
   * passes, the item, its folder and the sound type go to SetRingtoneService.
   */
  private void setSoundFromItem(int pos, int which) {
    String state = Environment.getExternalStorageState();
    // External storage must be mounted; any other state refuses with a message naming the sound
    // type.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
          item = playlist.getItem(pos);
        }
        if (item != null) {
          // Live streams are refused because there is no single file to use.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone is refused on devices whose phone type is NONE; notification and alarm
            // sounds are still allowed there.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();            
          }
          else {
            // which must be one of the three RingtoneManager types, because getSoundTypeName
            // throws for anything else on the refusal paths.
            Intent intent = new Intent(Radio112756.this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", which);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();        
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Looks the time view up once and keeps it; with no such view in the layout the call does
   * nothing.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }
  
  /**
   * Starts a row through the service and binds if needed. The playlist's current index moves
   * before the row is checked, so a row with no item still changes the index but plays nothing.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    
    // Make sure clicked position points to a valid track
    AudioItem item = null;
    // The row is read from the adapter, which holds the same playlist, to make sure the position
    // really has an item.
    RecyclerView.Adapter adapter = recycler.getAdapter();
    if (adapter != null) {
      item = (AudioItem)((AudioListAdapter)adapter).getItem(position);
    }
    // Also returns when there is no adapter yet, because item stays null.
    if (item == null) {
      return;
    }
    
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      
      // The service supplies the name of its play action, and the row index goes with it as
      // TRACK_INDEX.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
      startService(intent);
      
      // Dropping the cached title view makes the next updateNowPlaying set the title again,
      // because it writes the title only when this field is null.
      trackTitleView = null;
      
      // Binding with the play intent covers the case where playback starts before onStart's bind
      // has connected; onServiceConnected then updates the screen.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }
  
  /**
   * statusText is stored even when there is no title view, so the instance state and the "no
   * track" checks still see the latest text.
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
   * Maps a RingtoneManager type to its display name for messages.
   */
  private String getSoundTypeName(int which) {
    int resId = 0;
    switch (which) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
        
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
        
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
        
      // Only the three sound types are valid; anything else throws IllegalArgumentException.
      default: {
        throw new IllegalArgumentException("Invalid type: " + which);
      }
    }
    return getString(resId);
  }
  
  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    String classBaseName = "Radio";
    return classBaseName.toLowerCase() + "_event";
  }
  
  /**
   * Rebuilds the playlist from resource arrays through the playlist manager and shows the refresh
   * spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void loadExpandedPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112756_PlaylistManager.class);
    
    // An empty playlist is built with path, source and modes, and left in the manager's
    // current-playlist slot for the EXPAND request to fill. The local variable hides the field, so
    // the field keeps the old list until the broadcast arrives.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio112756/radio_playlist_485542_504518_112756";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    // Repeat starts at OFF here; the receiver later applies the saved REPEAT_MODE.
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Playlist playlist = builder.build();
    Radio112756_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112756_track_files);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112756_track_titles);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112756_track_descriptions);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112756_track_types);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112756_playlist.json");
    // The manager saves the expanded list to the same JSON file the load step reads, so the next
    // start can load it.
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    showRefreshProgress();
  }
  
  /**
   * Puts the current playlist into the list, scrolls to the saved row, then tries any pending
   * auto-play, following the same rule as onServiceConnected.
   */
  private void refreshAdapter() {
    if (recycler == null) {
      return;
    }
    // The adapter is created once. Later calls only swap its playlist, so the list keeps its
    // layout manager state.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112756));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    // Reads the row saved under "listIndex" by savePlaybackState in the activity-private
    // preferences, starting at row 0 when none was saved.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    // Auto-play waits while either the playlist or the service is missing; the flags stay set for
    // whichever path supplies the missing part.
    if (playlist == null || audioService == null) {
      return;
    }
    
    // See if we should auto-start playing here
    if (autoPlayTrack >= 0) {
      // isCurrent guards against interrupting a paused track of this same playlist.
      boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
      
      // Only play if that doesn't interrupt a track from another playlist
      if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
        playTrack(autoPlayTrack);
      }
      // Cleared whether or not play was allowed. The fall-through then also clears
      // autoPlayPending, so track 0 can't start afterwards.
      autoPlayTrack = -1;
    }
    else if (autoPlayPending) {
      // Same rule as above, starting at row 0.
      boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
      
      // Start the first track if that doesn't interrupt a track from another playlist
      if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
        playTrack(0);
      }
    }
    else {
      // Nothing was pending, so the flags are left as they are.
      return;
    }
    autoPlayPending = false;
  }
  
  /**
   * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
   * activity-private preferences that hold the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Chooses the shuffle mode: the saved preference first, then this playlist's mode, then the
   * service's, and SEQUENTIAL when none of them exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      // A saved string that isn't a ShuffleMode constant name makes valueOf throw.
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    // When a saved value exists, the playlist's own mode is ignored. When the playlist's mode or
    // the service's mode is null, null is returned.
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
  
  /**
   * Stores the first fully visible row, plus the playlist's player state and current index, in the
   * activity-private preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }

    // -1 means no row is completely visible, for example a list with no rows, and is stored as row
    // 0.
    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (pos == -1) {
      pos = 0;
    }
    
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      
      if (editor != null) {
        editor.putInt("listIndex", pos);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
  
  /**
   * True only when service and playlist both exist and the service's playlist is the same playlist
   * as this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Stops blinking and forces the time view visible. Without a time view nothing is stopped, so a
   * later view lookup starts from a running timer.
   */
  static void resetBlink(Radio112756 activity) {
    if (activity.blinkHandler != null) {
      if (activity.timeCurrentView != null) {
        activity.blinkHandler.stop();
        activity.timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * On API 23 and later, writing system settings needs the user's explicit grant; below that it is
   * granted at install and true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }
  
  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      result = true;
    }
    else {
      result = false;
    }
    return result;
  }
  
  /**
   * Expands the refresh item into its progress view. If the menu hasn't been created yet, the
   * request is kept in refreshInProgress for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      // The flag is cleared once the spinner is really shown, so onCreateOptionsMenu won't start
      // it again.
      refreshInProgress = false;
    } else {
      // The menu isn't ready yet, so show progress once it is
      refreshInProgress = true;
    }
  }
  
  /**
   * Moves the seek bar to 0 and shows 0:00. The time text is reset even when no seek bar exists.
   */
  static void resetSeekBar(Radio112756 activity) {
    if (activity.seekBar == null) {
      activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    }
    if (activity.seekBar != null) {
      activity.seekBar.setProgress(0);
    }
    activity.setTimeText("0:00");
  }
  
  /**
   * Collapses the spinner if the item exists and always clears the deferred request, so a later
   * menu creation won't show it.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }
  
  /**
   * Refreshes title, clock and buttons from the service, but only when it plays this screen's
   * playlist.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      // A service without a track shows 0:00 and leaves the title alone.
      if (audioService.hasTrack()) {
        // The title comes from the service only when the cached view was dropped, after playTrack
        // or onStop; otherwise broadcasts keep it current.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int position = audioService.getPosition();
        String timeStr = "0:00";
        if (position != -1) {
          timeStr = TimeFormatter.format(position);
        }
        setTimeText(timeStr);

        // Starts the one-second position updater while the service plays; it reposts itself until
        // playback stops.
        if (audioService.isPlaying() && timeCurrentView != null){
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Hands the current playlist to the manager through setCurrentPlaylist, then asks it to write
   * the JSON file. The answer is PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.action.SAVE", null, this, Radio112756_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112756_playlist.json");
    Radio112756_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Starts the blink timer that toggles the time view's visibility.
   */
  static void startBlinking(Radio112756 activity) {
    if (activity.blinkHandler != null) {
      activity.blinkHandler.start();
    }
  }
  
  /**
   * Handles the control-bar buttons. Play, pause and stop act only when a service is bound;
   * previous and next also work on the local playlist.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    // Play first makes the service's playlist this screen's, so the play button always switches
    // playback to this list.
    if (viewId == R.id.play) {
      // Make the service play this activity's playlist
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the playlist's current row, or row 0 when there is no playlist.
        intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
        startService(intent);

        // Both values are computed and then dropped.
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.prev) {
      // When the service plays this playlist, previous goes to the service. Otherwise only the
      // local current index moves, and the list is redrawn so the highlight follows.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (viewId == R.id.next) {
      // Same split as previous; the local move is reported as MANUAL.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so a toggle from it goes to SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode is
      // treated as OFF.
      Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
              
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
              
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
              
        default: {
          break;
        }
      }
    }
  }
  
  /**
   * Row click from the adapter. Negative positions, for a row no longer bound, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. The group id names the action and the item id carries the row
   * index, which onContextItemSelected decodes.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        // Track info (group 6) is offered only when the row has an item.
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Setting a ringtone is offered only when enabled and the device has telephony, matching the
      // refusal in setSoundFromItem.
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio112756_activity_title);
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
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Passes "material" to the shared parent checker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Request code 50 is the return from the system write-settings page opened by
   * requestSettingsPermission.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // With write access now granted and a request waiting, the flow continues into the storage
        // permission step.
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else {
        // Still not granted: the waiting request is dropped.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Carries out a row context action. The item id is the row index and the group id is the action;
   * -1 and unknown groups go to super. Every handled group returns true, even when its checks stop
   * it from acting.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int clickedIndex = item.getItemId();
    if (clickedIndex == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    switch(groupId) {
      // Groups 1, 2 and 3 first make sure of write-settings access, then go on to the storage
      // permission step.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, clickedIndex);
          }
          else {
            requestSettingsPermission(1, clickedIndex);
          }
        }
        break;
      }

      // Downloads the row to the cache and, once that completes, plays it through a PendingIntent
      // that carries the playlist id, the manager's action prefix and a load intent for the
      // playlist.
      case 11: {
        // Cache and auto play
        if (playlist != null) {
          AudioItem pi = playlist.getItem(clickedIndex);
          if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from RequestCodes.next, because extras
            // don't count when Android matches PendingIntents. A reused code would hand back an
            // earlier intent with another row's extras.
            int requestCode1 = RequestCodes.next();
            Playlist p = playlist;
            String title = pi.title;
            Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", clickedIndex);
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            if (p != null) {
              playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", p.id);
            }
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112756_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
            }
            Intent loadIntent = Radio112756_PlaylistManager.loadIntent(this, "Radio112756_playlist.json");
            // The load PendingIntent lets the service reload this playlist from its JSON file when
            // it plays without this screen.
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent innerIntent = PendingIntent.getService(this, requestCode1, playIntent, 0);

            if (innerIntent != null) {
              if (cacheService != null) {
                cacheService.download(pi.uri, false, true, innerIntent);
              }
              else {
                // Without a bound cache service, the same download is started by intent, with the
                // autoplay intent attached.
                Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", pi.uri);
                intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", innerIntent);
                startService(intent);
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
      }
      
      // Adds the row to the cache without playing it; live streams and rows that can't be
      // downloaded are skipped.
      case 12: {
        // Add to cache
        if (playlist != null) {
          AudioItem pi = playlist.getItem(clickedIndex);
          if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(pi.uri);
            }
            else {
              Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", pi.uri);
              intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;
      }
      
      // Cancelling needs a bound cache service; otherwise nothing happens.
      case 13: {
        // Cancel cache download
        if (playlist != null && cacheService != null) {
          AudioItem pi = playlist.getItem(clickedIndex);
          if (pi != null) {
            cacheService.cancelDownload(pi.uri);
          }
        }
        break;
      }
      
      // Groups 14 and 15 both start the row.
      case 14:
      case 15: {
        playTrack(clickedIndex);

        getEventName();
        getActivityTitleForAnalytics();

        break;
      }

      // Pause acts only when the clicked row is the service's current row of this playlist; clicks
      // on other rows do nothing.
      case 16: {
        // Pause
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(clickedIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }

      case 17: {
        // Stop
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(clickedIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }

      // Restart: the current row is stopped and its saved progress reset to 0. Any other row only
      // has its progress reset, which needs a cache service.
      case 18: {
        // Restart from beginning
        if (audioService != null && playlist != null) {
          boolean complete = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Playback stops before the progress is reset.
            audioService.stopPlayback();

            // Reset track to be played from start
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(clickedIndex), 0);
            }
            complete = true;
          }
          else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(clickedIndex), 0);
            complete = true;
          }

          // Rows are redrawn only when one of the two branches ran.
          if (complete) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: {
        // Remove from cache
        if (playlist != null) {
          AudioItem pi = playlist.getItem(clickedIndex);
          if (pi != null) {
            if (cacheService != null) {
              cacheService.deleteFromCache(pi.uri);
            }
            else {
              Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", pi.uri);
              startService(intent);
            }
          }
        }
        break;
      }

      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, clickedIndex);
          }
          else {
            requestSettingsPermission(2, clickedIndex);
          }
        }
        break;
      }

      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, clickedIndex);
          }
          else {
            requestSettingsPermission(3, clickedIndex);
          }
        }
        break;
      }

      // Shares a row as plain text. If the built text is just the empty listening_to form, the
      // station name is shared instead.
      case 4: {
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem it = playlist.getItem(clickedIndex);
            if (it != null) {
              String msg = buildNowPlayingText(it);
              if (msg.equals(getString(R.string.listening_to, ""))) {
                msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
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
        }
        break;
      }

      // Stores the row and shows the progress dialog; onPrepareDialog for that dialog starts the
      // matching metadata fetch.
      case 6: {
        if (playlist != null) {
          AudioItem pi = playlist.getItem(clickedIndex);
          if (pi != null) {
            pi.type.isLiveStream();
            pendingItem = pi;
            showDialog(3);
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }  // end of switch

    return true;
  }
  
  /**
   * Sets up the controls and list, restores saved dialog and status state, and then picks how the
   * playlist is obtained. The playlist may arrive later by broadcast.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    
    // Receivers registered in onStart use this local manager, so they only hear broadcasts sent
    // inside the app.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio112756_activity_title);
        
    // Inflate the control buttons
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The control bar is inflated from a stub into radio_controls. If inflation returns no view,
    // the stub is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      stub.setInflatedId(-1);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Only play, pause and stop get a click listener here; previous and next don't get one in this
    // method.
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
    
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    
    // Replaced only while still -1.
    if (accentColor == -1) {
      accentColor = StationNames.getDefaultId(this);
    }

    boolean isShowingTrackInfo = false;
    // Restores the dialog, status and refresh state saved by onSaveInstanceState.
    if (bundle != null) {
      isShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = isShowingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      // A saved pending item means the progress dialog was open, so the playlist load below treats
      // the dialog as showing.
      pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        isShowingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spinner that was waiting for the menu is started again once the recreated menu exists.
      refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
      refreshPending = bundle.getBoolean("NeedRefreshAction");
      expandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    // Prepare for automatically starting player from intent params, if specified
    boolean startFromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh start reads AutoPlayTrack, so recreation, for example after rotation, doesn't
      // restart playback.
      autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      startFromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Only auto-play on a fresh start that didn't come from the notification bar
    autoPlayPending = bundle == null && !startFromNotification;
    
    // Auto-play is armed only on a fresh start not opened from the notification. If the manager is
    // already loading or expanding, no new request is sent and its broadcast delivers the list.
    if (!Radio112756_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable track lists go through the manager; the others are built right here from the
      // four resource arrays.
      expandable = Playlist.isExpandable(this, R.array.Radio112756_track_types, R.array.Radio112756_track_files);
      if (expandable) {
        // Load playlist (from saved or retrieve)
        refreshPending = true;
        // Accepts a saved file up to 86400000 ms, which is 24 hours, old. While a track-info
        // dialog is being restored, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
      }
      else {
        // The non-expandable list is built synchronously, so refreshAdapter runs at once;
        // auto-play can happen there if the service is already bound.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112756/radio_playlist_485542_504518_112756";
        Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Radio112756_track_files, R.array.Radio112756_track_titles,
            R.array.Radio112756_track_descriptions, R.array.Radio112756_track_types);
        loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedBuilder.shuffleMode = getShuffleMode();
        loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        loadedBuilder.ownerClassName = getClass().getName();
        playlist = loadedBuilder.build();
        
        // Load the playlist into the adapter
        refreshAdapter();
      }
    }
    else {
      // Manager busy: expandable is recomputed only on a fresh start, because after recreation it
      // came from the bundle.
      if (bundle == null) {
        expandable = Playlist.isExpandable(this, R.array.Radio112756_track_types, R.array.Radio112756_track_files);
        refreshPending = expandable;
      }
      
      // A running expansion shows the spinner, either now or once the menu exists.
      if (Radio112756_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    
    // Volume keys control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 takes the text color from the toolbar theme until a swatch arrives in
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }
  
  /**
   * Builds the dialog for an id: 2 is the track-info view and 3 the indeterminate progress dialog.
   * onPrepareDialog fills one and starts the fetch for the other.
   */
  @Override
  protected Dialog onCreateDialog(int which) {
    Dialog dialog;
    switch (which) {
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view.
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and cancel both clear showingTrackInfo, so a later recreation won't reopen it.
        builder.setCancelable(true).setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
        
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next request builds it anew.
        // With no task running, nothing is cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
        
      default: {
        dialog = super.onCreateDialog(which);
        break;
      }
    }
    return dialog;
  }

  /**
   * Inflates the menu. Share is pinned or removed according to shareAction, and refresh is kept
   * only while refreshPending is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept so that showRefreshProgress can reach it; a spinner requested before now
    // starts here.
    if (refreshPending) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands the inflater and menu to the superclass with an extra false argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any metadata fetch, stops blinking and drops the service reference; unbinding already
   * happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    // Stopped here so the timer doesn't keep toggling a view of a destroyed screen.
    blinkHandler.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles toolbar items. The shuffle cases leave handled false, so those items are also passed
   * to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      case R.id.refresh: {
        // The scroll position is saved first, so the rebuilt list returns to it in refreshAdapter.
        savePlaybackState();
        loadExpandedPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.share: {
        String msg = "";
        // The service's now-playing text is preferred while it has a track, even if that track
        // belongs to another playlist.
        if (audioService != null && audioService.hasTrack()) {
          String trackStr = audioService.getNowPlayingText();
          if (trackStr != null && (trackStr.length() > 0) && !trackStr.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, trackStr);
          }

          // A remote current item adds its URI after the text.
          AudioItem playlistItem = audioService.getCurrentItem();
          if (playlistItem != null && playlistItem.isRemote()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += playlistItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current row is shared.
          msg = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Both an empty message and the bare listening_to form fall back to the station name.
        if (msg.length() == 0 || msg.equals(getString(R.string.listening_to, ""))) {
          msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      // This item only shows a message.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Repeat changes are applied only when a playlist exists.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      default: {
        break;
      }
    }

    // Handle item selection
    if (!handled) {
      // Unhandled items fall through to super.
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Saves the list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Fills the track-info dialog (id 2) from the stored fields, or starts the metadata fetch for
   * the progress dialog (id 3).
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each of the five sections (artist, album, year, listener stats, description) shows heading,
    // line and text only when its string is non-empty, and hides all three otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            // An empty title shows the "no title" string instead.
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
            
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
            
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              
              // The scroll is posted so it runs after the description has been laid out; an
              // earlier scroll would be cut short.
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
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
        }
      }
    }
    else if (id == 3) {
      // Chooses the fetch by item type: listener statistics for live streams, asset metadata for
      // bundled files, stream metadata for other URIs.
      AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose URI equals lastBadHtml skips the stats request and shows the info at
          // once with empty stats.
          if (isDifferentFromLastHtml(item.uri)) {
            pendingItem = item;
            ListenerStatsTask streamTask = new ListenerStatsTask(new Radio112756ItemChooserListener(this, item));
            metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          else {
            showTrackInfo(item, ListenerStats.empty());
          }
        }
        else {
          // The callback carries the item so the result can be shown for it.
          pendingItem = item;
          TrackInfoCallback callback = new Radio112756TrackInfoLoadCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            metadataTask = task;
            try {
              String path = item.uri;
              // Asset paths are prefixed with the playlist folder, so uri "a.mp3" in folder
              // "Radio" opens "Radio/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                path = playlist.folder + "/" + path;
              }
              AssetFileDescriptor st = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[] { st });
            }
            catch (IOException e) {
              // If the asset can't be opened, the fetch state is cleared and the dialog is shown
              // without metadata through a posted runnable.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio112756ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else {
            StreamInfoTask task = new StreamInfoTask(callback);
            metadataTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      }
      else {
        // With no pending item, for example after recreation without one, a posted runnable
        // reports that no info can be shown.
        if (handler != null) {
          handler.post(new UnableToGetTrackInfoRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request codes are the sound types set in setSoundWithPermission. Only a grant continues to
   * setSoundFromItem, and every outcome clears the waiting request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // grantResults can be empty when the request was interrupted; that counts as a denial.
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
        
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
          
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
        
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Reloads an expandable list when the screen returns from being stopped, according to where the
   * manager last finished.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (expandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio112756_PlaylistManager.getStatus(this);
      // EXPANDED triggers a new expansion from resources; SAVED loads the file if it is at most a
      // day old. Other statuses do nothing.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        loadExpandedPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  /**
   * Marks that the instance is being kept across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
    
  /**
   * Saves the dialog, fetch and refresh state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Written only when present, so onCreate reads null for it otherwise.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing; otherwise the bundle
    // has no key and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) { 
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", expandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service, registers the three local receivers and refreshes the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    // Binding is skipped while a bind from playTrack or an earlier onStart is still pending or
    // connected.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      // The START action with PLAYER_TYPE 3 goes with the bind intent.
      Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, which pairs with the clearing in
    // onStop.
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
      IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaeasylistening.Radio112756.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    
    // Updates from any already bound service; a fresh bind updates again in onServiceConnected.
    updateNowPlaying();
  }

  /**
   * Saves the playlist, cancels the cache sync, unbinds and unregisters everything that onStart
   * set up.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    // Saving is skipped while the manager is still saving or expanding, so two writes to the same
    // file don't overlap.
    if (expandable && !Radio112756_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    
    // serviceStarting is also checked, so a bind that hasn't connected yet is still undone.
    if (serviceBound || serviceStarting) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    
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
    
    // Cached views are dropped, so the next updateNowPlaying looks up and sets the title again.
    trackTitleView = null;
    seekBar = null;

    // The spinner is hidden and any deferred request cleared; onRestart can start a new refresh.
    hideRefreshProgress();
  }
  
  /**
   * Colors the controls bar with the vibrant swatch when one exists (-1 means none), and always
   * reapplies text colors from the swatch RGB.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int swatchRgb) {
    int background = vibrantColor;
    if (background != -1) {
      accentColorBar = background;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(accentColorBar);
      }
    }
    applyToolbarColors(swatchRgb);
  }
  
  /**
   * The empty override doesn't call super, so nothing runs when the user leaves the screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * All screens of this kind share the audio_main layout; the control bar stub inside it is filled
   * in onCreate.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


    /**
     * Clears the fetch state, the same way showTrackInfo does before it shows a result.
     */
    void resetTrackInfo()  { metadataTask = null; pendingItem = null; }
    /**
     * Only resets the saved scroll offset.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
