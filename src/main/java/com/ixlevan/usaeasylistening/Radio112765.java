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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter reports a row position and the activity decides what
 * to do with it.
 */
public class Radio112765 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It is kept apart from the runtime permission request codes
     * 1, 2 and 3, which carry the menu group instead.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 50;
    /**
     * Name of the saved playlist file. The same name is sent to the playlist manager for load,
     * save and expand, so all three work on one file.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio112765_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" variant.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * The list this screen shows and plays. It is null until onCreate builds it or a manager
     * broadcast supplies it, so every handler checks it first. Once the service reports the same
     * playlist, this may point to the service's own instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays say the list must go through the playlist manager. Only then
     * does onStop save it and onRestart reload or re-expand it. It survives recreation through the
     * saved bundle.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. Each cache action in
     * onContextItemSelected falls back to a start-service intent when audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheObserver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and saved in the bundle so recreation keeps the same menu.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    /**
     * Non-null only while the options menu holds a refresh item. showRefreshAction and
     * hideRefreshAction expand or collapse its action view when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultId, and the share
     * code passes it to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * permissionRequestCode and pendingTrackPosition carry the menu group (1, 2 or 3) and the row
     * position across the asynchronous permission dialogs and results. -1 in either means nothing
     * is pending, and each path resets both to -1 when it ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * is consumed, meaning reset to -1, by whichever of setupAdapter or onServiceConnected first
     * sees both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so
     * onSaveInstanceState can store it, and the receiver compares it with the no_track string.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks a bindService call
     * already issued, so onStart and playTrack do not bind twice. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean shareAllowed = true;
    /**
     * Remembers that refresh progress should appear once the refresh menu item exists.
     * onCreateOptionsMenu acts on it, and it is saved in the bundle.
     */
    private boolean showRefreshProgress;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean showShareAction = true;
    /**
     * True on a fresh launch that did not come from the notification. When set, track 0 starts
     * once the list and service are ready, but only if the service is idle.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * themeColor and derivedColor start from a fixed value and are replaced by applyToolbarColor.
     * themeColor is the tint applied to the controls.
     */
    private int themeColor = -536870913;
    private int derivedColor = -536870913;
    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog each time dialog 2 is
     * shown. onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the UI thread, so runnables posted from
     * background lookup callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs on each BlinkTimer tick while playback is paused. It applies the current blinkVisible
     * value to the elapsed-time view and then flips it, so the view alternates between shown and
     * hidden. Because blinkVisible starts false, the first tick hides the time. Callers that stop
     * the timer also set the view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio112765.this.timeCurrentView != null) {
                Radio112765.this.timeCurrentView.setVisibility(Radio112765.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio112765.this.blinkVisible = !Radio112765.this.blinkVisible;
            }
        }
    });
    /**
     * Local broadcast hub. The service, ringtone and playlist receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation captured in onCreate; -1 means the display could not be read.
     */
    private int rotation = -1;
    /**
     * Connection to AudioService, bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef; the checks that follow allow for
            // audioService being null.
            Radio112765.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio112765.this.serviceBound = true;
            // Draws the current title, time and buttons before the playlist handover below, so a
            // service already playing this list shows up at once.
            Radio112765.this.refreshPlaybackUi();
            // A service paused on this list makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (Radio112765.this.audioService != null && Radio112765.this.isPlayingOurPlaylist() && Radio112765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio112765.this.blinkTimer != null) {
                    Radio112765.this.blinkTimer.start();
                }
            }
            if (Radio112765.this.playlist != null && Radio112765.this.audioService != null) {
                Playlist audioServicePlaylist = Radio112765.this.audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list as player type
                // 3 with autoplay off, so binding alone never starts sound.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Radio112765.this.audioService.setPlaylist(Radio112765.this.playlist);
                    Radio112765.this.audioService.playerType = 3;
                    Radio112765.this.audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity and adapter
                    // adopt the service's instance, so the current index and player state they
                    // show are the ones the service changes. A service on a different list is left
                    // untouched.
                    if (Radio112765.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Radio112765.this.playlist = audioServicePlaylist;
                        Radio112765.this.audioService.playerType = 3;
                        Radio112765.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio112765.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Auto-play may only start when it would not interrupt the user. The service must
                // be stopped, or paused on some other list. Example: paused on this same list
                // gives false, so the pause is kept.
                boolean canAutoPlay = Radio112765.this.audioService.isStopped() || (Radio112765.this.audioService.isPaused()
                        && !Radio112765.this.playlist.isSamePlaylist(Radio112765.this.audioService.getPlaylist()));
                // An explicit track from the launch intent wins over auto-play of track 0. Both
                // flags are cleared whether or not playback started, so a later reconnection does
                // not replay.
                if (Radio112765.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio112765.this.playTrack(Radio112765.this.autoPlayTrack);
                    }
                    Radio112765.this.autoPlayTrack = -1;
                    Radio112765.this.autoPlayOnStart = false;
                } else if (Radio112765.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio112765.this.playTrack(0);
                    }
                    Radio112765.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Radio112765.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file and then merges this activity's
            // own cache file into it, in that order, so the merge lands in the shared file.
            Radio112765.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio112765.this.cacheBound = true;
            Radio112765.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio112765.this.audioCacheService.mergeAndDelete("Radio112765_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache observer along with the bound flag, since it belongs to the lost
            // connection.
            Radio112765.this.cacheBound = false;
            Radio112765.this.cacheObserver = null;
        }
    };
    /**
     * Updates the seek bar, when one is known, and the elapsed-time text from the service
     * position, then posts itself again after 1000 ms while the service is playing. Once playback
     * stops the chain ends by itself. A position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio112765.this.audioService != null) {
                if (Radio112765.this.seekBar != null) {
                    int position = Radio112765.this.audioService.getPosition();
                    if (position != -1) {
                        Radio112765.this.seekBar.setProgress(position);
                        Radio112765.this.setCurrentTime(Radio112765.formatTime(position));
                    } else {
                        Radio112765.this.seekBar.setProgress(position);
                        Radio112765.this.setCurrentTime("0:00");
                    }
                    if (Radio112765.this.audioService.isPlaying()) {
                        Radio112765.this.seekBar.postDelayed(Radio112765.this.progressTicker, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated and the next tick is posted on
                // the time view instead.
                int position = Radio112765.this.audioService.getPosition();
                if (position != -1) {
                    Radio112765.this.setCurrentTime(Radio112765.formatTime(position));
                } else {
                    Radio112765.this.setCurrentTime("0:00");
                }
                if (Radio112765.this.audioService.isPlaying()) {
                    Radio112765.this.timeCurrentView.postDelayed(Radio112765.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track. Title, then album, artist and year in
     * parentheses joined by ", ", then the uri for remote tracks. Example: title "Song", album
     * "A", no artist, year "1999", local track gives "Song (A, 1999)" inside the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String trackTitle = track.title;
            String album;
            String artist;
            String year;
            // Without a title, the uri alone is used, and no remote suffix is added. If the uri is
            // empty too, the result is "".
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            } else {
                album = track.album;
                artist = track.artist;
                year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is non-empty.
                // Otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = trackTitle;
                }
                // Remote tracks get their uri after a space. Example: "Song" with uri "u" becomes
                // "Song u".
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += track.uri;
                }
            }
        }
        // Returns "" instead of a formatted empty phrase, so callers can test the length and fall
        // back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access. ringtoneType here is the menu
     * group 1, 2 or 3. Both values are stored first so an asynchronous permission result can
     * resume the request.
     */
    private void setAsSoundWithPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first. Its OK button
            // requests the permission using the stored menu group as the request code, which
            // onRequestPermissionsResult switches on. Cancel or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio112765.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly, again with the menu
                // group as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu group 1/2/3 maps to ringtone type 1/2/4
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            // Storage permission was already granted, so the sound is set synchronously and
            // nothing stays pending.
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead. Callers pass 86400000
     * ms (24 hours), or 0 from onCreate while track info is on screen.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.action.LOAD", null, this, Radio112765_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Values shown by the track-info dialog. They are saved in and restored from the bundle so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a lookup interrupted
     * by recreation is started again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The progress dialog's cancel and onDestroy cancel it, and each
     * completion path sets it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live item whose lookup produced no stats. Volatile because background lookup
     * callbacks and the UI thread both read it. isNewBad7Html compares against it to skip repeat
     * lookups.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 should be on screen. It is cleared by the dialog's OK and cancel, saved
     * in the bundle, and it makes onCreate pass a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Receives a live stream lookup result, possibly on a background thread. It clears the task
     * state at once, then posts the dialog work to the UI handler. Stats absent or equal by
     * reference to ListenerStats.empty() mean only the track title is shown.
     */
    void onTrackInfoReady(final AudioItem track, final ListenerStats stats) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    String formattedText = "";
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        String statsTitle = stats.getSongTitle();
                        // The stream's song title, when non-empty, follows the track title after
                        // two line separators. Example: "Station" and "Song" give "Station", an
                        // empty line, then "Song".
                        if (statsTitle.length() <= 0) {
                            formattedText = track.title;
                        } else {
                            formattedText = track.title + newline + newline + stats.getSongTitle();
                        }
                        trackInfoTitle = formattedText;

                        // A status of 0 is shown as offline and any other value as online.
                        // Listener counts, peak, maximum and bitrate each get their own line below
                        // it.
                        int status = stats.status;
                        String connection = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners});
                        String peak = getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners});
                        String max = getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners});
                        String bitrateText = getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
                        shoutcastText = connection + newline + listeners + newline + peak + newline + max + newline + bitrateText;
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are blanked so values from an earlier file lookup do
                    // not show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and refills it
                    // through onPrepareDialog on every show.
                    showDialog(2);
                    // A lookup with no stats records the uri, so asking again for the same live
                    // item shows the empty result without another network task.
                    if ((stats == null || stats == ListenerStats.empty()) && isNewBad7Html(track.uri)) {
                        lastBad7Html = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Null uris count as not new, so a live item without a uri goes straight to empty stats.
     */
    private boolean isNewBad7Html(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * The same click listener serves the OK and Cancel buttons, and callers tell them apart by the
     * which argument. The cancel listener covers back presses and outside taps, which press no
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,listener)
                .setNegativeButton(android.R.string.cancel,listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while this screen's list is playing and play otherwise. A true argument is
     * ignored when the service plays another list. The buttons are looked up lazily because the
     * views can be cleared or not yet inflated.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, which may be the same
     * object. It then stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it first.
     * commit writes synchronously, so the next read already sees it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode but goes straight into the local
     * list's field. It is stored under REPEAT_MODE, which the playlist receiver reads back with
     * "OFF" as default.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * First step of setting a sound when the app lacks write-settings access. OK opens the system
     * screen for this package with REQUEST_CODE_PERMISSIONS. onActivityResult then re-enters
     * setAsSoundWithPermission with the stored group and position. Cancel clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use with empty text
     * and then retexted.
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

    /**
     * -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0, themeColor
     * keeps its previous value. derivedColor starts as themeColor and is replaced by the theme's
     * secondary color when the theme exists.
     */
    private void applyToolbarColor(int colorHint) {
        if (colorHint == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                colorHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                themeColor = colorHint;
            }
        } else {
            themeColor = colorHint;
        }
        derivedColor = themeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            derivedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }
        // Icons use SRC_IN, so their shape is kept and only their color becomes themeColor. Views
        // missing from the current layout are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the track at position as a sound. ringtoneType here is the sound type 1 (ringtone), 2
     * (notification) or 4 (alarm), not the menu group. Checks run in order and each failure shows
     * a toast: external storage mounted, playlist present, valid index and item, not a live
     * stream, and for ringtones a phone-capable device.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedTrack = null;
            if (playlist.isValidIndex(position)) {
                selectedTrack = playlist.getItem(position);
            }
            if (selectedTrack == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedTrack.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (!isNotGsm() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The work happens in SetRingtoneService, which gets the item, the playlist folder
                // and the type, and reports back through local broadcasts that SetRingtoneReceiver
                // listens for.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Starts playback of a row. The playlist's current index is set first, and the row is then
     * checked through the adapter. An item and a bound service are both required; otherwise
     * nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Hands this list to the service as player type 3 with autoplay off, then sends the
            // play action with TRACK_INDEX so the service starts that exact track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlaybackUi re-read the service's
            // now-playing text, since it sets the title only when that reference is null.
            trackTitleView = null;
            // Binding with the play intent lets onServiceConnected draw the UI once the connection
            // exists; an existing connection refreshes immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText is right even when no title view is
     * found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value, including menu group 3,
     * throws IllegalArgumentException, so callers must pass the mapped type. Example: 4 gives the
     * alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand this station's list from its resource arrays and save it
     * afterwards under PLAYLIST_FILE_NAME. The base playlist settings go through the manager's
     * static shared playlist, because the intent only carries resource ids and the file name.
     * Refresh progress shows until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112765_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112765/radio_playlist_485542_504518_112765";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaylistMode and repeat starts OFF. The receiver later replaces
        // both with the saved preferences.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();
        Radio112765_PlaylistManager.setSharedPlaylist(expanded);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112765_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112765_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112765_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112765_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the row saved by savePlaylistState. When a list and a bound service both exist, it runs
     * the same auto-play decision as onServiceConnected. If the service is not bound yet, the
     * flags wait for the connection callback.
     */
    private void setupAdapter() {
        AudioListAdapter adapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112765);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll position comes from the activity-private preferences, not the shared file
            // from getPrefs.
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                // An explicit launch track plays only if the service is stopped, or paused on
                // another list, and is then cleared. Auto-play of track 0 follows the same rule.
                // When neither is requested the method returns without clearing anything.
                if (autoPlayTrack >= 0) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Preferences file shared under the AudioActivity name. It holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order. First a valid saved name, then the local list's mode,
     * then the service's, then SEQUENTIAL. A saved string that is not an enum name is treated as
     * missing. Example: a saved "SHUFFLE" wins even when the list says SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            } catch (IllegalArgumentException e) {
                mode = null;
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     * Player state and current track are saved with it only when a list exists. Runs in onPause
     * and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * True only when the service is bound and holds a playlist that isSamePlaylist says matches
     * this screen's. Most controls and all service broadcasts are gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but 0 (none).
     */
    private boolean isNotGsm() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise showRefreshProgress
     * remembers to do it when onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
            return;
        }
        showRefreshProgress = true;
    }

    /**
     * Collapses the action view if it exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Redraws title, elapsed time and buttons from the service, but only while it plays this
     * screen's list. The title is set only when the title view reference has been cleared. A
     * playing service restarts the one-second progress ticker.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? formatTime(position) : "0:00");
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean playing = audioService.isPlaying();
            updateControls(playing);
        }
    }

    /**
     * Saves through the playlist manager, handing the list over by its static shared playlist
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.action.SAVE", null, this, Radio112765_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio112765_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. A service with no list just receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list is the current one, the index search is skipped. When it
                // is a different playlist, the method returns without handing over the new list,
                // so unrelated playback is never replaced.
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is found in the new list by identity, then by uri.
                    // Example: the current item moved from row 3 to row 5, so indexOf gives 5. A
                    // miss leaves the new list's index unchanged.
                    int targetIndex = serviceList.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSame(serviceList.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetIndex = newPlaylist.indexOf(currentItem);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The new list takes on the service's playback state before being handed over, so
                // rows show play or pause correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id is the row position, which onContextItemSelected
     * reads back. Ringtone needs a phone-capable device as well as ringtoneAllowed.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNotGsm()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112765_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. With access now granted and a request
     * pending, setAsSoundWithPermission continues to the storage permission step. Without access
     * the pending request is dropped. Other request codes pass straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service as type 3 and sends its current
                    // index, or 0 with no list. A list with no current track therefore sends
                    // whatever getCurrentIndex returns.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while it plays this list. Otherwise they
                // only move the local current index and redraw the rows, so the next play starts
                // there.
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                // Toggles shuffle from the resolved mode and confirms with a toast; any mode other
                // than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then OFF. No list, or a null mode,
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Handles row menu picks. The item id is the row position, and -1 means the item came from
     * elsewhere and goes to the base class. Groups that are allowed but find nothing to do still
     * break to the final return true, so the pick is consumed. Unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info keeps the row's item and shows progress dialog 3. onPrepareDialog(3) then starts
        // the lookup for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            // Groups 1, 2 and 3 need write-settings access first. Without it the system settings
            // screen is requested, and the flow resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                // Share uses the built now-playing text, or the station name phrase when that text
                // is empty, in a plain-text SEND intent.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlaying = buildNowPlayingText(track);
                            String shareText = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to,
                                            new Object[]{StationNames.getName(this, accentColor)}) :
                                    nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play. The cache service downloads the track and then fires
            // autoPlayIntent, a prepared AudioService PLAY intent for this row. Live streams and
            // tracks that are not downloadable fall through to break.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next, one for the playback
                        // PendingIntent and one for the playlist-load PendingIntent, keep them
                        // from being merged with other PendingIntents built from the same intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        int trackIndex = position;
                        int autoPlayRequestCode = requestCode;
                        String trackTitle = track.title;
                        Intent audioServiceIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112765_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", trackTitle);
                        }
                        // The load intent goes along as a PendingIntent extra so the service can
                        // reload this list from PLAYLIST_FILE_NAME.
                        Intent loadIntent = Radio112765_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode,
                                audioServiceIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service with the same playback
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only. Same rules as group 11 but no playback afterwards, so AUTOPLAY is
            // false on the fallback intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                        intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the pick is consumed
            // with no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both just play the row.
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the row is the service's current track on this list; other rows
            // do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Stop has the same current-row rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Resets the row's saved progress to 0. On the current row, playback stops first. The
            // progress reset itself needs the bound cache service. The list is redrawn only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the track from the cache, directly when bound or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(track.uri);
                            return true;
                        }
                        intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters here. Controls are inflated and wired, the list view is set up, saved state is
     * restored, launch extras are read, and then the playlist is obtained. Reading the bundle
     * before choosing the load path lets a visible track-info dialog pick the 0 max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112765_activity_title);
        // The control strip is a ViewStub filled with the radio controls layout; it is hidden if
        // inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Fixed size lets RecyclerView skip remeasuring itself when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        // This local flag also turns true when a lookup was in progress, so an unfinished info
        // request counts as showing for the max-age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            String savedBad7Html = savedInstanceState.getString("LastBad7Html");
            lastBad7Html = savedBad7Html;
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
            // The restored status text is put back in the title at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent extras = getIntent();
        if (extras != null) {
            // The auto-play track is read only on a fresh start, so recreation after rotation
            // never restarts playback.
            autoPlayTrack = savedInstanceState == null ? extras.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = extras.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean loading = Radio112765_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            boolean restored = Playlist.isExpandable(this, R.array.Radio112765_track_types, R.array.Radio112765_track_files);
            playlistExpandable = restored;
            // Expandable lists load the saved file, accepting it for up to 24 hours, or with a max
            // age of 0 while track info is on screen. Results arrive via PlaylistManagerReceiver.
            if (restored) {
                needRefreshAction = true;
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays, and the adapter is set up right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112765/radio_playlist_485542_504518_112765";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio112765_track_files, R.array.Radio112765_track_titles, R.array.Radio112765_track_descriptions, R.array.Radio112765_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // On a fresh start during a manager job the refresh flags are computed here; on
            // recreation the bundle values are kept.
            if (savedInstanceState == null) {
                boolean restored = Playlist.isExpandable(this, R.array.Radio112765_track_types, R.array.Radio112765_track_files);
                playlistExpandable = restored;
                needRefreshAction = restored;
            }
            if (Radio112765_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info dialog. Id 3 is the indeterminate
     * progress dialog shown while a lookup runs. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo,
                                // so recreation does not bring it back.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog. removeDialog discards it, so the next showDialog(3) builds a
                        // fresh one and reruns onPrepareDialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar when enabled. The refresh
     * item is kept only when needRefreshAction is set, and progress deferred earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = null;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops references so late callbacks and the blink timer stop touching
     * this activity.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles options items. handled false passes the item on to the base class. The shuffle items
     * always pass on after applying the mode, and the repeat items pass on only when there is no
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // No current-track navigation here; it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Manual refresh saves the scroll position and expands the list again from the
            // resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text when the service has a track,
                // whichever list it plays. The no_track placeholder is skipped, and a remote item
                // adds its uri. Without a service track, the list's current item is used. Empty
                // text falls back to the station name phrase.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(current);
                }
                String shareText = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, new Object[]{StationNames.getName(this, accentColor)}) :
                        nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Returns true when handled here, otherwise whatever the base class returns.
        return handled ? true : super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause so they survive being
        // killed in the background.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2, each section (artist,
     * album, year, stream stats, description) shows its heading, divider and text only when its
     * value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable so it runs after layout, once
                        // the description has its final height. This restores the position saved
                        // across recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item. Live items use ListenerStatsTask for
            // listener stats, assets read metadata from an asset file descriptor, and other items
            // use StreamInfoTask.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // Only a live uri not already known to give empty stats starts a
                    // ListenerStatsTask. A null result becomes empty stats, so the dialog still
                    // opens.
                    if (isNewBad7Html(url)) {
                        pendingTrackItem = item;
                        final AudioItem track = item;
                        ListenerStatsTask task = new ListenerStatsTask(new ListenerStatsTask.LoadCallback() {
                            @Override
                            public final void onLoaded(ListenerStats stats) {
                                if (stats != null) {
                                    onTrackInfoReady(track, stats);
                                } else {
                                    onTrackInfoReady(track, ListenerStats.empty());
                                }
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{url});
                    } else {
                        // The same live uri as the last empty lookup skips the network and shows
                        // the empty result at once.
                        onTrackInfoReady(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final AudioItem track = item;
                    // Shared by the asset and stream lookups. It clears the task state, then posts
                    // to the UI handler, because lookup tasks may deliver on another thread.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo metadata) {
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (metadata != null) {
                                            String title = metadata.title;
                                            // The file's title wins when non-empty, else the
                                            // playlist title is used. Missing metadata blanks
                                            // artist, album and year.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String url = track.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) {
                                url = folderPath + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        onTrackInfoReady(track, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Radio112765.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group from setAsSoundWithPermission. Groups 1, 2 and 3 map to
     * sound types 1, 2 and 4 when the first result is granted. The pending fields are cleared
     * afterwards in every case, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * On return to an expandable list, the manager's stored status chooses what happens. EXPANDED
     * expands again, SAVED reloads the file with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112765_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks that this stop belongs to a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll is read from the live view, so recreation reopens the description where
     * it was. Null strings are stored as they are and come back null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService once with the START action and type
     * 3, and registers the three local receivers. Each receiver is created only while its field is
     * null, so a repeated onStart never registers twice. Any UI the service already drives is
     * drawn at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding it. The sync task is cancelled, the player unbound and the receivers removed.
     * Cached view references are dropped so the next lookups find views again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio112765_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no toolbar color. The accent color is applied either way, and -1 there makes
     * applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player service's local broadcasts only while it plays this screen's list;
     * everything from another list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                    int playerTypeFromIntent = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
                    // for anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updateControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused swaps back to the play button and makes the elapsed time blink
                        // until the next state change.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play state indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(formatTime(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                        setCurrentTime(formatTime(seekPos));
                    }
                } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. When the service is stopped and the title is not
                    // already no_track, the title is blanked instead of showing stale text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the shared playlist,
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so it compares the service with the
                // previous list. The service takes the new list only if it had none or was on the
                // same playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // Repeat mode is the saved one. Shuffle mode comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio112765_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the adapter update so the new list already carries the
                    // service's index and state when it is drawn. The loaded list is then saved
                    // again.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list resumes the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio112765_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // Same install steps as LOADED but without saving, since the expand request
                    // already asked the manager to save, and then the refresh progress is hidden.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaeasylistening.Radio112765.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
                    // the UI; load and save errors are left as they are.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Background pass that reconciles cache records for each playlist item with the files on disk
     * and with the service's current playback. It returns whether any record changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute, since
     * doInBackground reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112765 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean audioServiceOn = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlayingItem = audioServiceOn ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean nowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem.CacheState newState;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record flagged downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag. A DOWNLOADED record without the
                                // flag gets it back if the file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    boolean cacheDataExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheDataExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheDataExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheDataExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                newState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. A row still marked PLAYING or STREAMING that is not
                                // the service's current item is set to STOPPED.
                                if (autoCacheEnabled && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!audioServiceOn || !nowPlaying)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused.
                            if (audioServiceOn && nowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; continue skips marking a
                    // change when the record already matches the disk.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheDataExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheDataExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheDataExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheDataExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * resetTrackInfo clears the lookup state the same way a completed lookup does;
     * updateTrackInfoViews resets the saved dialog scroll to the top.
     */
    void resetTrackInfo()  { currentTask = null; pendingTrackItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
