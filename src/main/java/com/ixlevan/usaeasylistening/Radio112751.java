/*
 * Runs a radio screen that lists a playlist in a RecyclerView, with play, pause and stop controls,
 * and hands playback to AudioService. The playlist is either built at once from resource arrays or
 * requested from Radio112751_PlaylistManager with startService. In that case the result comes back
 * as a local broadcast, and PlaylistManagerReceiver installs it and syncs it into the service.
 * onStart binds the player connection and registers three local receivers, and onStop undoes both,
 * so UI updates from the service arrive only between those calls. The playlist and audioService
 * fields are shared by every handler, and isPlaylistPlaying decides whether service events concern
 * this screen. Row context menus start ringtone permission flows, sharing, cache actions and a
 * two-step track info dialog (progress id 3, then details id 2).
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
import android.os.Parcelable;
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
 * View object using RecyclerView to show a list of AudioItem objects.
 */
public class Radio112751 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by all instances of this screen; isParentReachable asks it with the
     * "material" palette name.
     */
    private static ParentChecker parentChecker = new ParentChecker();


    // Objects

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null exactly while that receiver is unregistered: onStart creates and
     * registers it only when null, and onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop, so a finished or abandoned pass never redraws a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from task callbacks run on the main thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    // Toast for non-error messages.

    private Toast toast = null;

    // Services

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set just before each
     * bindService call. onStart checks both so it never binds twice, and onStop unbinds if either
     * is set, even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection; pendingDialogHelper is cleared when that connection drops.
     */
    private boolean cacheBound;
    private PlaylistLoader pendingDialogHelper;

    // Track info

    private View trackInfoView;
    /**
     * True while the track details dialog (id 2) should be on screen. onPrepareDialog fills its
     * views only when set, its OK and cancel handlers clear it, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The detail strings are written by setTrackInfo, read by onPrepareDialog and saved or
     * restored with the instance state. setTrackInfo always blanks artist, album and year, so
     * those rows appear only when restored values are non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog; captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The running fetch for track details. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are wanted. onPrepareDialog for id 3 starts a fetch only when this is
     * set, and it is saved as a parcelable so a fetch restarts after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * URL of the last live stream whose listener stats failed to load. Requests for that same URL
     * skip the network fetch and show the dialog with empty stats. It is written from a task
     * callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by the manager service rather than built in place; it
     * decides whether the screen loads on create, reloads on restart and saves on stop.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfig;

    // Audio track playlist

    private Playlist playlist;

    // Configuration

    private boolean ringtoneEnabled = false;
    /**
     * Flags for context menu entries: group 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. onContextItemSelected checks each flag again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * autoPlayTrack is a row index to start once, with -1 for none; autoPlayPending asks for row 0
     * instead. Whichever of onServiceConnected or refreshPlaylistAdapter first sees both a
     * playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // Control UI

    private boolean blinkVisible = false;
    /**
     * Toggled on every run of the blink runnable, so the time label alternates between visible and
     * invisible.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress remembers a spinner request made before the refresh menu item existed;
     * needRefresh decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * accentColor stays -1 until onCreate fills it from StationNames; it is then passed to
     * StationNames.getName for fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType the playlist row. Both are -1 when no permission flow is pending, and
     * they carry the request across permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet; saved and
     * restored so the title survives recreation.
     */
    private String statusText;

    /**
     * Default tint is white with 0xDF alpha until applyToolbarColors replaces it from the theme or
     * toolbar swatch.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    // Initialized when playing

    private SeekBar seekBar;
    /**
     * These controls are looked up lazily with findViewById on first use. onStop nulls seekBar and
     * trackTitleView so the next start looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Initialized when visible

    protected RecyclerView recyclerView;
    /**
     * layoutManager is created in onCreate; savePlaybackState reads its first fully visible row
     * and refreshPlaylistAdapter scrolls it back.
     */
    protected LinearLayoutManager layoutManager;

    // Support classes

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that reconciles each playlist item's cache entry with the files on disk
         * and with the live playback state. The activity field must be set before execute, since
         * doInBackground dereferences it without a null check.
         */
        Radio112751 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Any change to a cache entry sets this flag, and onPostExecute redraws the list only
            // when it is true.
            boolean listViewChanged = false;
            // Without a playlist or a connected cache service there is nothing to reconcile and
            // the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When downloads are not kept, fileExists stays false below, so every downloaded
                // flag is cleared and every DOWNLOADED entry is reset to NONE.
                boolean isKeepDownloads = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem item;
                AudioCacheService acService = activity.audioCacheService;
                if (activity.audioService != null) {
                    // The service's current item matters only if the service is on this same
                    // playlist; otherwise AudioItem.empty() stands in as the item to compare each
                    // row against.
                    boolean isCurrentPlaylist =
                                                        activity.playlist.isSamePlaylist(
                                                        activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ?
                                                        activity.audioService.getCurrentItem() :
                                                        AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops the scan
                    // early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (acService.hasEntry(uri)) {
                            CacheItem cacheItem = acService.getCacheItem(uri);
                             // Entry flagged as downloaded: keep the flag only if the named cache
                             // file still exists, otherwise clear it.
                             if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (isKeepDownloads && (acService != null) &&
                                        (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0)) {
                                    String filePath = acService.getCachePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    acService.setItemFlag(uri, false);
                                    listViewChanged = true;
                                }
                            } else {
                                // Entry not flagged but in state DOWNLOADED: set the flag when the
                                // file is present, or reset the state to NONE when it is gone.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isKeepDownloads && (acService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filePath = acService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        acService.setItemFlag(uri, true);
                                    } else {
                                        acService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listViewChanged = true;
                                }
                            }

                            // QUEUED entries are started when auto-download is on, but only for
                            // downloadable items that are not live streams. A PLAYING or STREAMING
                            // entry that is not the service's current item here is set to STOPPED,
                            // which clears markers left behind by earlier playback.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (isAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    acService.downloadFile(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                acService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                listViewChanged = true;
                            }
                        }
                        // The service's current item then takes its status from the live player:
                        // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                        // player leaves the entry as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    acService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    acService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                listViewChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                    acService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listViewChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and no playback state is
                    // touched. A downloaded entry whose file still exists, or an unflagged entry
                    // that is not DOWNLOADED, is skipped without counting as a change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (acService.hasEntry(uri)) {
                            CacheItem cacheItem = acService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (isKeepDownloads && (acService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String filePath = acService.getCachePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    continue;
                                }
                                acService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = false;
                                if (isKeepDownloads && (acService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String filePath = acService.getCachePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    acService.setItemFlag(uri, true);
                                } else {
                                    acService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            listViewChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acService = activity.audioCacheService;
            }

            return new Boolean(listViewChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; a cancelled pass or an unchanged list
            // leaves the adapter alone.
            Boolean listViewChanged = (Boolean) result;
            if (!isCancelled() && listViewChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
     * Receives local broadcasts from the audio service and mirrors them in the control bar and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service holds this activity's playlist, so playback of
            // another screen's list never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must hold a PlaybackState constant name, since Enum.valueOf
                // throws on a null or unknown name.
                String stateText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                switch (state) {
                    // Preparing resets the bar for a new track: title from the service, pause
                    // button shown, blinking stopped with the time visible, seek bar at 0 and time
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi also posts the one-second progress poll while the
                        // service is playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause starts the blink timer. Preparing, Playing and Stopped all stop it
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared when playback stops, unless it already shows the
                        // no_track text, which is left on screen.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the per-item playback markers follow the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the seek bar and the time label; a missing extra
                // counts as 0, shown as TimeFormatter's form of 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the player is stopped and the title currently shows something other
                // than no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the manager's results and installs a loaded or expanded playlist as this screen's
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: it is true when the service has
                // no playlist or holds this screen's previous one, so the service may be given the
                // new list.
                boolean initialPlaylist =
                        ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded and expanded lists take the saved REPEAT_MODE. The shuffle mode comes
                // from getPlaylistMode, not from whatever the manager stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the result through its static current playlist, the same slot
                // that expandPlaylist and savePlaylist write before starting the service.
                Playlist currentPlaylist = Radio112751_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncing first keeps the service's current track index in
                    // the new list, the adapter then shows it, and savePlaylist writes the loaded
                    // list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (initialPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this screen uses wherever it hands a playlist
                        // to the service.
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // If the service is paused on this list, the time label starts blinking again.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved copy cannot be loaded, the list is rebuilt by asking the manager
                // to expand it.
                expandPlaylist();
            } else if ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation as for a loaded list, without a save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean initialPlaylist =
                        ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio112751_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (initialPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by ending the refresh spinner; load and
                // save errors are ignored.
                String statusName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Does nothing until the time label exists; each run flips blinkVisible, so two runs
            // give one blink.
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
     * Polls the service position once a second. It reposts itself on the seek bar (or on the time
     * label when there is no seek bar) only while the service is playing, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has no position and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; get() may return null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // Handoff rule: a service with no or an empty playlist is given this list, with
            // autoplay off. If the service already plays the same list, this screen adopts the
            // service's instance so indices and states match, and shows it in the adapter.
            if ((playlist != null) && (audioService != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // Autoplay never interrupts playback: it starts only when the service is stopped,
                // or paused on a different list, and the request is consumed either way. For
                // example, AutoPlayTrack 2 while paused on this same list plays nothing and clears
                // the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSamePlaylist(playingPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSamePlaylist(playingPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // After connecting, the cache service switches to the shared "audio_cache.dat" file
            // and then runs mergeAndDelete with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            String mergeName = "Radio112751_cache.dat";
            audioCacheService.mergeAndDelete(mergeName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialogHelper = null;
        }
    };

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.action.LOAD", null,
                Radio112751.this, Radio112751_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112751_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Builds share text as the title followed by the parts that are present in parentheses, plus
     * the uri for remote items. Title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title the uri alone is used. The result is always wrapped in the
     * listening_to string, so an item with neither gives exactly getString(listening_to, ""),
     * which callers test for.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlaying = text;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The kind (1 ringtone, 2 notification, 3 alarm) is also the permission request code, so
     * onRequestPermissionsResult gets the kind back. Without storage permission it shows a
     * rationale dialog or asks directly and returns with the pending values kept; with it, the
     * ringtone is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive one requests
                        // the permission, and any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112751.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            } else {
                // Need to request WRITE_EXTERNAL_STORAGE permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, type);
            }
            // The pending kind and row stay set so the permission result can finish the job.
            return;
        }
        switch (type) {
            case 1:
                setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Called from the fetch callbacks with the result. The dialog work is posted to the
     * main-thread handler: the progress dialog 3 is removed and discarded, the fields are filled,
     * the scroll is reset and the details dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stats other than ListenerStats.empty() (compared by reference) add the song title after two
     * line separators, plus an online or offline line, current and unique, peak and maximum
     * listener counts and the bitrate. Title "Jazz" with song "Blue" becomes "Jazz", two
     * separators, "Blue". Without stats only the item's title and description are used.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String title;
        String shoutcast;
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String nl = System.getProperty("line.separator");
            title = item.title;
            if (stats.getSongTitle().length() > 0) {
                title += nl + nl + stats.getSongTitle();
            }
            String onlineStatus = (stats.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            shoutcast = onlineStatus + nl +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners,
                            stats.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners,
                            stats.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            title = item.title;
            shoutcast = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be the same
     * object, and stores it under PLAYLIST_MODE so getPlaylistMode returns it later. A null or
     * empty status shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through its own setter,
     * and the value is stored under REPEAT_MODE, which PlaylistManagerReceiver reads for each
     * installed list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * OK and Cancel both go to the one click listener, which tells them apart by its which
     * argument; dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onclickListener,
                                      DialogInterface.OnCancelListener oncancelListener) {
        android.support.v7.app.AlertDialog.Builder adb =
                new android.support.v7.app.AlertDialog.Builder(this);
        adb.setMessage(message).setPositiveButton(android.R.string.ok, onclickListener)
                .setNegativeButton(android.R.string.cancel,onclickListener)
                .setOnCancelListener(oncancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when it is asked for and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean isCurrentPlaylist = false;
        if (showPauseButton && isPlaylistPlaying()) {
            isCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one; null gives false. With
     * no failure recorded, any non-null URL gives true.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean changed = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Keeps the pending kind and row, then offers to open the system write-settings screen for
     * this package with request code 50; onActivityResult for 50 resumes the ringtone flow when
     * the permission is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    // Brings the service playlist in line with a newly loaded or expanded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds another playlist
        // (not isSamePlaylist), it is left playing that list. The index transfer runs only when
        // the service's list is not equal to the playlist field, which both callers have already
        // set to newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.equals(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The playing list's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by equality and then by uri. If the playing track moved from row 4 to row 6,
                    // indexOf yields 6.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(playingPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index (such as -1 when the item is not found) leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the service switches
                // to it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast object is reused, so a new message
        // replaces the text of the previous one.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio112751.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A foreground of -1 means the color comes from the toolbar theme's text color; if there is no
     * such theme, normalColor keeps its previous value. activeColor is the theme's secondary color
     * for that value, or normalColor when there is no theme. The play, pause and stop icons are
     * tinted with SRC_IN, and the title and time labels get normalColor.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                normalColor = foregroundColor;
            }
        } else {
            normalColor = foregroundColor;
        }

        activeColor = normalColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), normalColor);
        }

        // Allow color changes.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order, with a long toast for each failure: storage mounted, playlist present,
     * item at the row, item not a live stream, and phone capability for a ringtone. It then passes
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(type);
                        String message =
                                getString(R.string.unable_to_set_live_stream, name);
                        Toast toast = Toast.makeText(Radio112751.this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(Radio112751.this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(Radio112751.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String message =
                            getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(Radio112751.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(Radio112751.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String name = getRingtoneTypeName(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, name);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the label up on first use; does nothing if the layout has no time label.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on the list before the service gets it, so the service sees the chosen
     * track. The item is read through the adapter, and without an adapter item or a service
     * nothing is sent, though the index is already changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the cached title view so the next update looks it up again.

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // An unbound screen binds with the same play intent; serviceBinding stops onStart
                // from binding a second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState and the Stopped
        // check still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        if (type == RingtoneManager.TYPE_ALARM) {
            id = R.string.alarm_sound;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            id = R.string.ringtone;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            id = R.string.notification_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Gives "radio_event".
        String event = "Radio";
        event = event.toLowerCase() + "_event";
        return event;
    }

    /**
     * Builds a shell playlist (source path, AUTOMATIC source, shuffle mode from getPlaylistMode,
     * repeat OFF, owner class name) and places it in the manager's static slot. The manager then
     * gets the resource array ids, the file name and a save-after-expanding flag, and its result
     * arrives as PLAYLIST_EXPANDED. The refresh spinner is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.action.EXPAND",
                    null, Radio112751.this.getApplicationContext(),
                    Radio112751_PlaylistManager.class);
        String sourceID =
                "Radio112751/" + "radio_playlist_485542_504518_112751";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio112751.this);
        expander.path = sourceID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio112751_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112751_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112751_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112751_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112751_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112751_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Needs the RecyclerView from onCreate. The adapter is created once and later only given the
     * new list, and the scroll position saved under listIndex is restored.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Radio112751.this, this, this,
                    playlist, R.layout.audio_list_row_radio112751));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = Radio112751.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same autoplay rule as in onServiceConnected, so a request is served whichever of
        // playlist and service becomes available last.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A preference file shared under the AudioActivity name holds the shuffle and repeat modes;
     * the row position uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return Radio112751.this.getSharedPreferences(
                "com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of fallback: saved PLAYLIST_MODE, then this screen's list, then the service, then
     * SEQUENTIAL. With nothing saved and no list yet but a bound service, the service's mode wins.
     * A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                playlistMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row (-1, meaning none, becomes 0), and with a playlist also
     * its player state and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = Radio112751.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * "Playing" here means the service holds this same playlist, not that audio is sounding;
     * paused and stopped states count too.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the permission to write system settings is granted at install, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager is treated as
     * having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * If the menu item does not exist yet, the request is stored in refreshInProgress and
     * onCreateOptionsMenu shows it later; if it is shown now, the flag is cleared.
     */
    private void showRefreshProgress() {
        boolean pendingRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingRefresh = false;
        }
        refreshInProgress = pendingRefresh;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only while the service holds this playlist. It writes the time ("0:00" without a track
     * or position), starts the one-second poll if playing and sets the play or pause button. The
     * title is written only when the title view is not yet cached.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int current = audioService.getPosition();
                if (current != -1) {
                    setTimeCurrentText(TimeFormatter.format(current));
                } else {
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent starts, so the
     * manager saves this exact list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.action.SAVE",
                    null, Radio112751.this, Radio112751_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112751_playlist.json");
        Radio112751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, so
     * onContextItemSelected reads both back. Track info needs an item at the row, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        AudioItem item = null;
        if (!playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * If this activity has a parent, this method is overridden to identify it.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {

        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        String navPaletteName = "material";
        // Delegates to the shared checker with the "material" navigation palette name.
        return (parentChecker.isReachable(this, navPaletteName));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission is now granted,
        // the pending ringtone request resumes and goes on to the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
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
        if (view == null) {
            return;
        }

        // Play gives the service this playlist and starts the track at the list's current index (0
        // when there is no list). Pause and stop only send the service's own action. Nothing
        // happens before the service is bound.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Previous and next go to the service when it plays this list; otherwise only the
            // selection in the list moves and the rows are redrawn.
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles from the stored mode, so it stays right even when the list
                // object changed.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row set by onCreateItemContextMenu; -1 and unknown groups go
        // to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                case 1:
                    // Ringtone kinds first need the permission to write system settings and then
                    // the storage permission; each step returns here through its own callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    // Builds share text for the row; when buildNowPlayingText yields only the
                    // empty listening_to form, the station name for accentColor is used instead.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.equals(getString(R.string.listening_to, ""))) {
                                    String stationName = StationNames.getName(this, accentColor);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // The item is stored before showDialog(3); onPrepareDialog for 3 reads it and
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download then play: a PendingIntent for the player carries the row, player
                    // type, playlist id, manager prefix, title and a nested PendingIntent that
                    // reloads the saved playlist. The cache service gets it directly when bound,
                    // or through a DOWNLOAD intent with AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the player and
                            // loader PendingIntents from matching each other.
                            int requestCode = RequestCodes.next();
                            Playlist itemList = playlist;
                            String title = selectedItem.title;

                            Intent intent2 = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent2.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", id);
                            intent2.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                            if (itemList != null) {
                                intent2.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID",
                                        itemList.id);
                            }

                            intent2.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112751_PlaylistManager.getActionPrefix());

                            // For a notification.
                            if ((title != null) && !title.isEmpty()) {
                                intent2.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent =
                                    Radio112751_PlaylistManager.createLoadIntent(this, "Radio112751_playlist.json");
                            PendingIntent loaderIntent =
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistLoadIntent, 0);
                            intent2.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", loaderIntent);

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent2, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false,
                                                               true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI",
                                                                         selectedItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT",
                                                                         pendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                                // When no PendingIntent could be made, the error toast is shown
                                // and the event is reported as handled.
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        // Download only: same item checks, without autoplay.
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; otherwise nothing is done.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                case 18:
                    // Resets the row's stored progress to 0; if the row is the track playing now,
                    // playback is stopped first. The rows are redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean uiChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }

                            uiChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            uiChanged = true;
                        }
                        if (uiChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                intent =
                                        new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI",
                                                selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: control bar, list view, accent color, restored state,
        // autoplay request and then the playlist, which is loaded, built or awaited depending on
        // the manager's state.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112751_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; if inflation gives no view the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        // Set up the RecyclerView.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is filled only once, from the default station id.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Restore from temporary state, if any.

        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item counts as track info showing, which changes the load age
            // chosen below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Autoplay is honoured only on the first creation, never after recreation; a launch
            // from the notification never asks for row 0.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is idle, the screen either starts a load or builds the list itself;
        // while it is busy, its broadcast will deliver the list.
        if (!Radio112751_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112751_track_types,
                                                                    R.array.Radio112751_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The load accepts a saved copy up to 86400000 ms (24 hours) old, and 0 when track
                // info was showing or being fetched.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo ?
                                                86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays and
                // shown without a manager round trip.
                String sourceId =
                        "Radio112751" + "/" + "radio_playlist_485542_504518_112751";
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = sourceId;
                expander = expander.addTracks(this, R.array.Radio112751_track_files,
                                                                   R.array.Radio112751_track_titles,
                                                                   R.array.Radio112751_track_descriptions,
                                                                   R.array.Radio112751_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the refresh item is still set up; after recreation the restored
                // values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112751_track_types,
                                                                             R.array.Radio112751_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio112751_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // "window" is the value of Context.WINDOW_SERVICE; the rotation is remembered at creation.
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track details view and 3 the progress shown while fetching.
        // The inflated details view is kept in trackInfoView so onPrepareDialog can fill it.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog(3) creates it fresh and prepares it again.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Move share to the toolbar or remove it.

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem
                                        .SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item reference is renewed on every menu build. It is kept only when a refresh is
        // possible, and a spinner request made before now is applied here.
        refreshMenuItem = null;
        if (needRefresh) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        blinkTask.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before the list is expanded again, so
                // refreshPlaylistAdapter can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.share:
                // Share text comes first from the service's now-playing text (not the no_track
                // text) plus the remote uri, then from the list's current item, and finally the
                // station name. For example, nothing playing and no current index gives
                // listening_to with the station name.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ((text.length() == 0) || text.equals(getString(R.string.listening_to, ""))) {
                    String stationName = StationNames.getName(this, accentColor);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // Anything not handled here goes to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For 2, each optional row (artist, album, year, stream info, description) shows its
        // heading, line and text only when its string is non-empty. For 3, the fetch for
        // pendingTrackItem is started.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = null;
                        View separator = null;

                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle;
                            // A missing or empty title shows the track_has_no_title string.
                            if ((title == null) || (title.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        // View header for artist only when artist line has text.

                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        separator = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // View header for album only when album line has text.

                        header = trackInfoView.findViewById(R.id.album_heading);
                        separator = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // View header for year only when year line has text.

                        header = trackInfoView.findViewById(R.id.year_heading);
                        separator = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // View header for stream info only when stream info line has text.

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        separator = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // View header for description only when description has text.

                        header = trackInfoView.findViewById(R.id.description_heading);
                        separator = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scroll to last displayed position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the text has been laid
                                    // out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem =
                                pendingTrackItem;

                    // Live streams get listener stats unless their uri is the last one that
                    // failed; assets are read through a file descriptor; other items use
                    // StreamInfoTask. Every success ends in showTrackInfo.
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            ListenerStatsTask.LoadCallback showTrackInfo = new ListenerStatsTask.LoadCallback() {
                                @Override
                                public void onLoaded(ListenerStats stats) {
                                    Radio112751.this.showTrackInfo(trackItem, stats);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Records the failed URL so the next request for it skips the
                                    // fetch.
                                    lastBadHtml = url;
                                }
                            };
                            ListenerStatsTask streamTask = new ListenerStatsTask(showTrackInfo);
                            trackInfoTask = streamTask;
                            String[] params = new String[] { trackItem.uri };
                            streamTask.execute(params);
                        } else {
                            // A stream that failed before is shown at once with empty stats.
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo(trackItem, stats);
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        TrackInfoCallback showTrackInfo = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final ListenerStats stats = ListenerStats.empty();
                                Radio112751.this.showTrackInfo(trackItem, stats);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(showTrackInfo);
                            trackInfoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                // playlist can be null here. Asset uris are relative to the
                                // playlist folder. For example, folder "music" and uri "a.mp3"
                                // open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                fds[0] = fd;
                                assetTask.execute(fds);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(trackItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(showTrackInfo);
                            trackInfoTask = infoTask;
                            String[] params = new String[1];
                            params[0] = trackItem.uri;
                            infoTask.execute(params);
                        }
                    }
                } else {
                    // With no pending item the progress dialog has nothing to wait for and is
                    // removed.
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
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the ringtone kind passed by requestRingtonePermission; a grant sets
        // the pending row for that kind. The pending values are cleared afterwards in every case,
        // granted or not.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the list is expandable, a restart refreshes the ads and follows the manager's
        // stored status: EXPANDED expands again, SAVED reloads a copy up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112751_PlaylistManager.readStatus(this);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is outstanding, so onCreate can restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the details dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding exists or is under way; the connection
        // callback does the playlist handoff.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
                                                null, this,
                                                AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers for service broadcasts and register the receiver if the
        // receiver is null.

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                        new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112751.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Writes the current playback state into controls that may have been looked up again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio112751_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The binding is released whether or not it finished. The receivers and cached views are
        // dropped so the next start looks them up again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int textColor) {

        // A swatch of -1 leaves the control bar background unchanged; the controls are re-tinted
        // with the text color either way, and -1 there means the theme color.
        if (swatchColor != -1) {
            // Use the swatch color as the player controls background.
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view this screen looks up comes from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Drops the fetch task and pending item without cancelling the task.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
