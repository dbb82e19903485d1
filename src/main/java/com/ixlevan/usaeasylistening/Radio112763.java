/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound audio service from it,
 * with play, pause and stop buttons, a time readout, sharing, ringtone setting and a track-info
 * dialog. The playlist is either built at once from resource arrays or, when expandable, requested
 * from a playlist manager service, which answers with local broadcasts. When the audio service
 * binds, the activity adopts the service's playlist if it is the same list, otherwise hands its
 * own over, and may auto-play one track. Service broadcasts then drive the buttons, title, time
 * text and blinking. onStart binds and registers the receivers; onStop saves, unbinds and
 * unregisters them.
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
import android.support.v4.view.MenuItemCompat;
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
 * The three interfaces let the adapter built in refreshList, which is given this activity three
 * times, report row clicks and context-menu creation back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio112763 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Intent extra naming a track index to play once the service is bound; -1 means none, and it
     * is read only on a fresh start, not after recreation.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true, onCreate clears shouldAutoPlay, so opening from a notification
     * never starts track 0 on its own.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle key for showingTrackInfo; the two ids after it are passed to showDialog and matched
     * in onCreateDialog and onPrepareDialog.
     */
    private static final String DIALOG_BUNDLE_TRACK_POSITION = "ShowingTrackInfo";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_EXTRA_TRACK_INFO = 3;

    /**
     * Bundle key under which lastBadHtml survives recreation, so a stream whose stats failed is
     * not queried again after a rotation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Codes 1 to 3 serve both as pendingPermissionCode values and as runtime permission request
     * codes, so onRequestPermissionsResult can map each back to a RingtoneManager type.
     */
    private static final int PERMISSION_TO_SET_RINGTONE = 1;
    private static final int PERMISSION_TO_SET_NOTIFICATION = 2;
    private static final int PERMISSION_TO_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    private static boolean sharedFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the uri of the last live stream whose listener stats came back null or empty;
     * differsFromLastBad compares against it so that stream goes straight to the dialog without a
     * new query.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean shouldAutoPlay;
    private boolean configChanging;
    /**
     * Last text given to updateTrackTitle, kept even when the title view is missing; it is saved
     * and restored across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Both stay -1 except while a permission or settings request is in flight; they carry the
     * ringtone kind and row across the dialog or the system screen, and every outcome path puts
     * them back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means unset; onCreate fills it from StationNames, and share falls back to the station
     * name it identifies when no track text exists.
     */
    int stationNameRes = -1;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private Radio112763.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * refreshMenuItem exists only while needRefreshAction keeps the refresh entry in the menu.
     * refreshSpinnerActive records a spinner request made before that item existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerActive;
    private boolean needRefreshAction;

    private Toast toast = null;
    /**
     * Default ARGB colors until applyThemeColor replaces them from the toolbar theme or the swatch
     * callback.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and either disconnection or onStop;
     * serviceStarting is true from any bindService call until onStop. Together they stop onStart
     * from binding twice and let onStop unbind even if the connection callback never came.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The three false flags hide the ringtone, notification and alarm context entries and also
     * gate their handlers, so a stray selection does nothing; share is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True while the track-info dialog should be showing; cleared by its OK button or cancel,
     * saved in the bundle, and checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by the blinker on every run, so the time view alternates between shown and hidden
     * while paused.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the stats and tag callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Index requested through EXTRA_AUTO_PLAY_TRACK; both refreshList and the service connection
     * consume it and set it back to -1, whether or not they could play it.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Text fields read by onPrepareDialog to fill the track-info dialog and written to the bundle
     * so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; saved to the bundle so
     * onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    private View infoDialogView;
    int infoScrollY;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Connection to the audio service, bound from onStart and from playTrackAt. On connect it
     * refreshes the controls, reconciles the activity's playlist with the service's, and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            // A paused service playing this list gets the blinking time readout right away, since
            // no Paused broadcast will arrive for a state that already holds.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that is the same playlist, the activity
                // takes over the service's object so both share one current index and state.
                // Otherwise the service is handed the activity's list. playerType 3 and auto-play
                // off are set alongside every setPlaylist in this class.
                if ((otherPlaylist != null) && (otherPlaylist.size() != 0)) {
                    // Take over the service playlist if it represents the same list
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may only start when the service is stopped, or paused on a different
                // list. Example: service paused on another station's list gives true; paused on
                // this list gives false, so the user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the default of track 0. Both flags
                // are cleared whether or not playback started, so a later reconnection from
                // onStart does not start it again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, and later code checks
            // that field rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service reference, then calls switchToFile with
     * "audio_cache.dat" followed by mergeAndDelete with "Radio112763_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112763_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // playlistLoader is dropped together with the cache service binding.
            playlistLoader = null;
        }
    };

    /**
     * Each run shows the time view if progressVisible is true, hides it otherwise, then flips the
     * flag. Example: runs starting with progressVisible false give hidden, shown, hidden, and so
     * on. stopBlinking ends it and forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Pulls the position from the service and shows it on the seek bar, if one was found, and in
     * the time text. It reposts itself after 1000 ms only while the service reports playing, so it
     * stops on its own after pause or stop; refreshPlayerUi starts it again.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the time text falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio112763.this.updateTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio112763.this.updateTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio112763.this.updateTimeText(TimeFormatter.format(position));
                    } else {
                        Radio112763.this.updateTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts and drops every one of them unless the
     * service's playlist is this activity's list, so another station's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio112763.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // valueOf throws for null or for any other text.
                String stateString = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button, a steady time view and
                        // a zeroed position before any audio plays.
                        if (audioService != null) {
                            Radio112763.this.updateTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio112763.this.updatePlayPauseButtons(true);
                        Radio112763.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio112763.this.updateTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the progress and shows play. The title is blanked unless
                        // it already shows the no_track text; example: status "Now: Song" becomes
                        // "", while status equal to no_track stays.
                        Radio112763.this.resetProgress();
                        Radio112763.this.updatePlayPauseButtons(false);
                        Radio112763.this.stopBlinking();
                        if ((statusText != null)
                                && !statusText.equals(Radio112763.this.getString(R.string.no_track))) {
                            Radio112763.this.updateTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reloads title, time and ticker from the service; Paused shows
                        // play and blinks the time.
                        Radio112763.this.refreshPlayerUi();
                        Radio112763.this.updatePlayPauseButtons(true);
                        Radio112763.this.stopBlinking();
                        break;
                    case Paused:
                        Radio112763.this.updatePlayPauseButtons(false);
                        Radio112763.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is optional in the layout; without it only the time text follows
                // the new position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio112763.this.updateTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    Radio112763.this.updateTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes the no_track string. Non-empty text received while
                // stopped is blanked unless the status already reads no_track, which keeps a
                // stopped player from showing an old title. Example: stopped, status "Song A", new
                // text "Song B" gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Radio112763.this.getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null)
                            && !statusText.equals(Radio112763.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Radio112763.this.updateTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
                // position changes follow separately
            } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // A broadcast error with a message replaces the title; one without a message
                // changes nothing.
                String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio112763.this.updateTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list becomes the activity's
     * playlist, a list that could not be loaded triggers an expand, and expand errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares against the
                // old list. True when the service has no list or holds the same one; only then is
                // the service's list overwritten below.
                boolean servicePlaylistMatches = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
                        servicePlaylistMatches = true;
                    }
                }

                // A loaded list takes the saved repeat mode and its shuffle mode from
                // getShuffleMode, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its current list; if it has none, the broadcast changes
                // nothing. syncServicePlaylist runs before refreshList so the new list already
                // carries the service's current index and playback state when the adapter shows
                // it; savePlaylist then writes the list back through the manager.
                Playlist restoredPlaylist = Radio112763_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load, the controls and blinking are refreshed the same way as on
                    // service connection, since the list identity may have just changed.
                    refreshPlayerUi();
                    if ((audioService != null) && Radio112763.this.isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the saved file is rebuilt by expanding it
                // from the resource arrays.
                Radio112763.this.expandPlaylist();
            } else if ("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
                        servicePlaylistMatches = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Radio112763_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after every expand broadcast, even when the manager holds no
                // list.
                Radio112763.this.stopRefreshSpinner();
            } else if ("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expand error
                // affects the UI, by stopping the spinner, while load and save errors are ignored.
                String statusString =
                        intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio112763.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the audio service is playing. It reads everything through the activity field,
     * which must be set before execute, and reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112763 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean syncNeeded = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // autoDownload gates the file-existence check below, so when it is false every
                // flagged entry counts as having no file; autoDelete gates restarting queued
                // downloads.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this list is not the service's list, a placeholder from
                    // AudioItem.empty() is compared instead of the service's current item.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancel from onStop ends it
                    // between items; null items are skipped.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            // An entry flagged as downloaded whose file is missing, or whose file
                            // name is null or empty, loses the flag. Example: flag set, fileName
                            // "t.mp3", cache path missing gives setItemFlag false and a sync.
                            if (entry.downloaded) {
                                // Make sure cached file still exists
                                boolean fileExists = autoDownload
                                        && (activity.cacheService != null)
                                        && (entry.fileName != null) && (entry.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getCachePath(entry.fileName))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    syncNeeded = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure cached file still exists
                                boolean fileExists = autoDownload
                                        && (activity.cacheService != null)
                                        && (entry.fileName != null) && (entry.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getCachePath(entry.fileName))).exists();
                                if (fileExists) {
                                    // Flag it and leave as DOWNLOADED
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // Switch to NONE state
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                syncNeeded = true;
                            }
                            // The state read here is the one fetched before the updates above, so
                            // an entry just set to NONE is still judged by its old state in this
                            // pass.
                            CacheItem.CacheState state = entry.state;
                            // Downloads left QUEUED are restarted only for downloadable items that
                            // are not live streams.
                            if (autoDelete && (state == CacheItem.CacheState.QUEUED)) {
                                // Restart downloads left queued
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current item of this list is set to STOPPED.
                                if (!playlistIsCurrent || !isCurrentItem) {
                                    // It's not currently playing, after all.
                                    // Reset its state
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    syncNeeded = true;
                                }
                            }
                        }
                        // The service's current item in this list gets the live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped service leaves
                        // it as it was.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    syncNeeded = true;
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    syncNeeded = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play states are
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            if (entry.downloaded) {
                                // Make sure cached file still exists
                                boolean fileExists = autoDownload
                                        && (activity.cacheService != null)
                                        && (entry.fileName != null) && (entry.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getCachePath(entry.fileName))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    syncNeeded = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure cached file still exists
                                boolean fileExists = autoDownload
                                        && (activity.cacheService != null)
                                        && (entry.fileName != null) && (entry.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getCachePath(entry.fileName))).exists();
                                if (fileExists) {
                                    // Flag it and leave as DOWNLOADED
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // Switch to NONE state
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                syncNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result reaches onPostExecute.
            return new Boolean(syncNeeded);
        }

        /**
         * Runs after the pass and redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean syncNeeded = (Boolean) result;
            if (!isCancelled() && syncNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", year "1999" give
     * "Song (A, 1999)". A remote item adds a space and its uri. With no title, the uri alone is
     * used. The result is wrapped in the listening_to string, or is "" when the description part
     * is empty, as for a null item.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
                boolean haveYear = (item.year != null) && (item.year.length() > 0);
                // Details list artist, album and year in that order, comma-separated, skipping
                // missing parts. Example: album "B" and year "2001" with no artist give "Song (B,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += item.artist;
                        if (haveAlbum) {
                            details += ", " + item.album;
                        }
                        if (haveYear) {
                            details += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        details += item.album;
                        if (haveYear) {
                            details += ", " + item.year;
                        }
                    } else if (haveYear) {
                        details += item.year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    description = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * True only for non-null text that differs from lastBadHtml. With lastBadHtml null any
     * non-null uri differs; with lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean differsFromLastBad(String htmlContent) {
        return ((htmlContent != null)
                && !htmlContent.equals(lastBadHtml));
    }

    /**
     * Ends a fetch and shows its result: the fetch fields are cleared at once, then on the
     * handler's thread the progress dialog is removed, the dialog text fields are filled from the
     * item and the listener stats, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio112763.this.removeDialog(DIALOG_GETTING_EXTRA_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The empty placeholder is recognized by reference, so only the object
                    // returned by ListenerStats.empty() counts as no stats.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String divider = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators. Example: "Jazz FM" and "Song X" give "Jazz FM", a blank
                        // line, then "Song X".
                        if (stats.getSongTitle().length() > 0) {
                            Radio112763.this.trackTitle = item.title
                                    + divider + divider + stats.getSongTitle();
                        } else {
                            Radio112763.this.trackTitle = item.title;
                        }
                        // Builds the stats block line by line: online when status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate, joined
                        // with the line separator.
                        shoutcastInfo += Radio112763.this.getString(stats.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + divider;
                        shoutcastInfo += Radio112763.this.getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                                + divider;
                        shoutcastInfo += Radio112763.this.getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + divider;
                        shoutcastInfo += Radio112763.this.getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + divider;
                        shoutcastInfo += Radio112763.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Radio112763.this.trackTitle = item.title;
                    }
                    Radio112763.this.trackShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from a previous dialog do not
                    // remain; stats supply none of them.
                    Radio112763.this.trackArtist = "";
                    Radio112763.this.trackAlbum = "";
                    Radio112763.this.trackYear = "";
                    Radio112763.this.trackDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Radio112763.this.infoScrollY = 0;

                    Radio112763.this.showingTrackInfo = true;
                    Radio112763.this.showDialog(DIALOG_TRACK_INFO);
                    Radio112763.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Shows a message with OK and Cancel. Both buttons go to goAheadListener, which tells them
     * apart by the which argument; the cancel listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String permissionWarning,
            DialogInterface.OnClickListener goAheadListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionWarning);
        builder.setPositiveButton(android.R.string.ok,goAheadListener);
        builder.setNegativeButton(android.R.string.cancel,goAheadListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are received through this manager; onStart registers
        // with it and onStop unregisters.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112763_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub must be inflated before the button lookups below. With NO_ID the inflated
            // controls keep the ids from their own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set; onStop does not clear them, so they are
        // found once here.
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

        //Create RecyclerView and LayoutManager, and attach them
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is attached later, by refreshList, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = StationNames.getDefaultId(this);
        }

        // Restores dialog text, fetch item, status text and refresh state saved in
        // onSaveInstanceState; the restored title is shown again right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(DIALOG_BUNDLE_TRACK_POSITION);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                Radio112763.this.updateTrackTitle(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack and shouldAutoPlay apply only on a fresh start. Example: launched with
            // AutoPlayTrack 4 gives autoPlayTrack 4; after a rotation it is -1 and shouldAutoPlay
            // false.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, the activity decides how to get its list. Expandable lists are
        // loaded from the saved file; any other list is built here from the resource arrays and
        // shown at once.
        if (!Radio112763_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112763_track_types,
                    R.array.Radio112763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while a track-info dialog is being restored and 86400000 otherwise;
                // it is sent as the MAX_AGE_MILLISECS extra, which makes it one day.
                loadPlaylist((showingTrackInfo || trackInfoItem != null) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112763/radio_playlist_485542_504518_112763";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio112763_track_files, R.array.Radio112763_track_titles,
                        R.array.Radio112763_track_descriptions, R.array.Radio112763_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                // Resource-built lists start with repeat off and the current shuffle mode; lists
                // from the manager take the saved repeat mode instead.
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // If the manager is already busy, the playlist stays null until its broadcast arrives.
            // A fresh start still works out whether a refresh action is needed, and a running
            // expand gets its spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112763_track_types,
                        R.array.Radio112763_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112763_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The info dialog's view is kept in infoDialogView so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll position. Both OK and cancel clear
        // showingTrackInfo so it is not restored.
        Dialog result = null;
        if (dialogId == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(Radio112763.this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            result = builder.setCancelable(true).setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (dialogId == DIALOG_GETTING_EXTRA_TRACK_INFO) {
            // Indeterminate wait dialog for a fetch. Cancelling it cancels the running task and
            // forgets the item; with no task it only closes.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_EXTRA_TRACK_INFO);
                    }
                }
            });

            result = dialog;
        } else {
            result = super.onCreateDialog(dialogId);
        }
        return result;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills title, artist, album, year, stats and
     * description, hiding each heading, line and text whose value is empty. For the wait dialog it
     * starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (infoDialogView != null)) {
                TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
                            getString(R.string.track_has_no_title));
                }

                View header = infoDialogView.findViewById(R.id.artist_heading);
                View divider = infoDialogView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                header = infoDialogView.findViewById(R.id.album_heading);
                divider = infoDialogView.findViewById(R.id.album_line);
                TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                header = infoDialogView.findViewById(R.id.year_heading);
                divider = infoDialogView.findViewById(R.id.year_line);
                TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                header = infoDialogView.findViewById(R.id.shoutcast_heading);
                divider = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                header = infoDialogView.findViewById(R.id.description_heading);
                divider = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; it restores
                        // infoScrollY, which is saved only while the dialog is showing. It runs
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_EXTRA_TRACK_INFO) {
            // Runs each time the wait dialog is prepared, including after recreation with
            // trackInfoItem restored from the bundle, so the fetch restarts.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch listener stats by uri, unless the uri equals lastBadHtml;
                // then the dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        ListenerStatsTask.LoadCallback listener = new ListenerStatsTask.LoadCallback() {

                            @Override
                            public void onLoaded(ListenerStats stats) {
                                if ((stats == null) || (stats == ListenerStats.empty())) {
                                    // remember the stream whose status page could not be read
                                    Radio112763.this.lastBadHtml = item.uri;
                                }
                                Radio112763.this.showTrackInfo(item, stats);
                            }
                        };
                        ListenerStatsTask statsTask = new ListenerStatsTask(listener);
                        trackInfoLoader = statsTask;
                        // The running task is kept in trackInfoLoader so it can be cancelled.
                        statsTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // Any other item gets tags read from its audio. The callback posts to the
                    // handler, clears the fetch fields, and shows the item's title and description
                    // with the tags, or with blank tag fields when none came back.
                    this.trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_EXTRA_TRACK_INFO);
                                        if (tags != null) {
                                            trackTitle = item.title;
                                            trackAlbum = tags.album;
                                            trackArtist = tags.artist;
                                            trackYear = tags.year;
                                            trackDescription = item.description;
                                        } else {
                                            trackTitle = item.title;
                                            trackAlbum = "";
                                            trackArtist = "";
                                            trackYear = "";
                                            trackDescription = item.description;
                                        }
                                        trackShoutcast = "";
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the fetch is abandoned and the
                            // dialog opens from the item's own data.
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fall back to what the playlist knows about the track
                                        Radio112763.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, as after a recreation with nothing pending, the wait
                // dialog is only closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_EXTRA_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable lists. A spinner requested before the menu
        // existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        boolean handled = false;

        // Every handled case skips super. goto_current_track always shows the no_current_track
        // toast. The repeat cases are handled only when a playlist exists; the shuffle cases leave
        // handled false, so super also gets the item.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text priority: the service's now-playing text unless it is empty or no_track,
            // plus the current item's uri if remote; else the activity list's current item; else
            // the station name. Example: playing "Song" from a remote uri "u" gives
            // listening_to("Song") + " u".
            case R.id.share:
                {
                    String title = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0)
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = describeItem(playlist.getCurrentItem());
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, StationNames.getName(this, stationNameRes));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh saves scroll position and state first, then asks the manager to rebuild
                // the list from the resource arrays.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Menu entries use the row position as item id and the action as group id: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. Track info is offered only for a non-null
     * item, and ringtone also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means the item did not come from a row menu, so
        // super handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // The item is stored before showDialog, because onPrepareDialog reads
                    // trackInfoItem to start the fetch.
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_GETTING_EXTRA_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound kind needs the write-settings grant first; once granted,
                // requestSetRingtone also checks the storage permission before setting the sound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_TO_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_TO_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_TO_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM, position);
                    }
                }
                return true;
            case 4:
                // share
                if (shareAllowed) {
                    // Shares describeItem's text for that row, falling back to the station name,
                    // or shows an error when there is no item or no playlist.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String title = describeItem(shareItem);
                            if (title.length() == 0) {
                                title = Radio112763.this.getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112763_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio112763_PlaylistManager.createLoadIntent(this,
                                "Radio112763_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent nothing is queued and an error toast is shown.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes to the service as a started intent.
                        if (cacheService != null) {
                            cacheService.download(playItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        // This break, like the one for groups 14 and 15, leads to the analytics
                        // calls after the switch; other groups return directly.
                        break;
                    }
                }
                return true;
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        cacheService.cancelDownload(removeItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrackAt(position);
                break;
            case 16: {
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                // Resets the row's saved progress to 0; if it is the current track of the
                // service's list, playback is stopped first. The list is redrawn only when
                // something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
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
            }
            case 19:
                // remove from cache
                if (playlist != null) {
                    AudioItem removeFromCacheItem = playlist.getItem(position);
                    if (removeFromCacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(removeFromCacheItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", removeFromCacheItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Records the request in the pending fields, then needs the storage permission. With it, the
     * sound is set at once and the fields are cleared. Without it, the code either explains first,
     * when the platform asks for a rationale, or requests directly; onRequestPermissionsResult
     * finishes.
     */
    private void requestSetRingtone(int permissionCode, int position) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionWarning = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener goAheadListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionCode when the
                                // button is pressed, which still holds the value recorded above.
                                ActivityCompat.requestPermissions(Radio112763.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permissionWarning, goAheadListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            switch (permissionCode) {
                case PERMISSION_TO_SET_RINGTONE:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TO_SET_NOTIFICATION:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TO_SET_ALARM:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the list to the service and starts the list's current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it is playing this list; otherwise
                // they just move the list's own current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode and shows a short
                // toast for the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // or no mode, the cycle starts from OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if ((playlist != null) && (playlist.repeatMode != null)) {
                    mode = playlist.repeatMode;
                }

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it to the JSON file
     * afterwards. The manager's current list is first set to one built without tracks, unlike the
     * list built in onCreate; then the spinner starts until an expand broadcast or error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio112763_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112763/radio_playlist_485542_504518_112763";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112763_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112763_track_files);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112763_track_titles);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112763_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112763_track_types);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112763_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON list. maxAge goes along as the MAX_AGE_MILLISECS
     * extra; a loaded list comes back as a loaded broadcast and a failed one as not loaded.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.action.LOAD",
                null, this, Radio112763_PlaylistManager.class);

        loadIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112763_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's list is the activity's own object, no index search is needed.
                // A different list with another identity stops the sync, and the service keeps its
                // list.
                if (!audioPlaylist.equals((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // try to determine position in new playlist
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is found in the new list by identity, then by uri.
                    // Example: index 5 now holds another track, so indexOf or indexOfUri finds
                    // where the playing track moved.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // transfer playback state
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service always ends up with the new list, including when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant now holds, the pending request
        // resumes, which goes on to the storage check; otherwise it is dropped.
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetRingtone(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Each code maps to its sound kind, and only a first result of granted sets the sound; an
        // empty result array counts as refused. The pending fields are cleared in every case.
        switch (requestCode) {
            case PERMISSION_TO_SET_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TO_SET_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TO_SET_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed when the user returns: an EXPANDED status expands
        // again and a SAVED status reloads the file with a one-day maxAge.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112763_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void setRingtoneForTrack(int position, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid row. Live streams are refused,
        // and so are ringtones when the device has no phone service. Otherwise the item, the
        // playlist folder and the ringtone type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // save ringtone or notification sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updateTimeText(String text) {
        // The time view is looked up lazily and kept; nothing is shown if the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the list's current index, takes the row from the adapter and, if both the item and the
     * service exist, asks the service to play that index. Nothing plays while the service is
     * unbound, since audioService is then null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached title view makes refreshPlayerUi, which updates the title
                // only when this view is null, show the new track's title.
                trackTitleView = null;

                // refresh player title after binding to service is restored
                if (serviceBound) {
                    refreshPlayerUi();
                } else {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void updateTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the activity's list, then stores it under REPEAT_MODE,
     * which the playlist receiver reads when a list arrives; the toast is skipped for null or
     * empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, then stores it under
     * PLAYLIST_MODE; the toast is skipped for null or empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void applyThemeColor(int color) {
        // -1 means take the text color from the toolbar theme; any other value is used as given.
        // The secondary color starts as the text color and is adjusted when a toolbar theme
        // exists.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        secondaryTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns a RingtoneManager type into its display word for toasts; any type other than ringtone,
     * notification or alarm throws.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int nameRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112763_activity_title);
    }

    private static String buildEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list, then scrolls to the
     * row saved by savePlaybackState. With both a list and a service it runs the same auto-play
     * rules as the service connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio112763));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistDiffers = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistDiffers)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean playlistDiffers = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistDiffers)) {
                    playTrackAt(0);
                }
            } else {
                // Without any pending auto-play nothing more is done.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Preferences file read and written by name, holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the activity's list mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, with -1 read as 0, and the list's player state and
     * current index in the activity's private preferences; refreshList scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * True only when the service's list is the same playlist as the activity's, as judged by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing while the time view is unknown; otherwise it ends the blinking and leaves the
     * view visible, whatever the last flip hid.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily here, and onStop drops it again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        updateTimeText("0:00");
    }

    /**
     * Before Android M no grant is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when the telephony service reports no phone type; a missing manager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }

        return result;
    }

    /**
     * Records the pending request and explains it; OK opens the system write-settings screen for
     * this package, and onActivityResult continues. Any other answer clears the pending fields.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = position;
        String permissionWarning = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener goAheadListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionWarning, goAheadListener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid changes replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With no menu item yet, the request is remembered in refreshSpinnerActive and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    /**
     * Also drops any remembered request, so a later menu build does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Acts only when the service plays this list. It shows the title if the view is not cached,
     * shows the time (or "0:00"), starts the one-second ticker while playing, and sets the play
     * and pause buttons.
     */
    private void refreshPlayerUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    updateTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                updateTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                updateTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing this list; in every other case play is shown.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    /**
     * Makes the activity's list the manager's current one and asks it to save to the JSON file;
     * the manager saves whatever list it holds as current.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.action.SAVE",
                null, this, Radio112763_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112763_playlist.json");

        Radio112763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the background is kept; the text color is applied either
        // way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(DIALOG_BUNDLE_TRACK_POSITION, showingTrackInfo);
        if (showingTrackInfo && (infoDialogView != null)) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not show dialogs for a destroyed
        // activity; the service reference is dropped too.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service unless already bound or binding, then registers the three
        // receivers. Each is created only when null, and onStop sets them back to null, so no
        // receiver is registered twice.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once, which does nothing until the service has bound.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Radio112763_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled, the service unbound, receivers removed, and the title
        // view and seek bar dropped so they are looked up again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        stopBlinking();
    }


    /**
     * Clears the same fetch fields that showTrackInfo clears before showing a result.
     */
    void resetTrackInfo()  { trackInfoLoader = null; trackInfoItem = null; }
    void updateTrackInfoViews()  { infoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
