/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService keeps track of downloads.
 * onCreate either builds the playlist straight from resource arrays or, when the list is
 * expandable, asks Radio112738_PlaylistManager to load it from a saved file; the manager replies
 * by local broadcast, and PlaylistManagerReceiver installs the result. onStart binds the player
 * and registers the receivers, and onStop releases both and saves the playlist. Player state
 * reaches the screen through onServiceConnected and through AudioServiceReceiver broadcasts, which
 * are ignored unless the service holds this activity's playlist. Context menu actions set sounds,
 * share, show track info or manage the cache, and two pending fields carry a sound request across
 * the permission callbacks.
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
 * Serves as the click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Radio112738 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker sSettingsHelper = new AndromoActivity.ParentChecker();
    private static boolean sDefaultEnabled = true;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. Both share paths pass it to
     * StationNames.getName as the fallback text when no track text can be built.
     */
    int themeId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list this screen shows. It can be replaced wholesale, either by the object the service
     * already holds (onServiceConnected) or by one the playlist manager loaded
     * (PlaylistManagerReceiver), so other code should read this field each time rather than keep
     * its own reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private PlaylistLoader progressTicker;
    /**
     * Filled in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Binding
     * is asynchronous, so almost every player action checks this for null before using it.
     */
    private AudioService audioService;
    /**
     * serviceStarted records that bindService was called, and serviceBound records that the
     * connection arrived. onStop unbinds when either is set, so a bind that is still in flight is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop so that a sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Last text written to the title view. It survives recreation through the saved state, and the
     * Stopped handling compares it with the no-track string so that message stays visible.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Carries a pending sound request across permission dialogs and the system settings screen.
     * The type is a menu group code (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
     * constant. -1 means nothing is pending, and each branch that ends the flow resets both
     * fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyToolbarTheme, which onCreate always calls, overwrites it;
     * accentColorDark is then derived from it.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * The context menu offers ringtone, notification and alarm entries only when their flag is
     * true, and onContextItemSelected checks the flag again before acting. With these starting
     * values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean timeBlinkOn = false;
    /**
     * Built together with the activity on the UI thread, so the runnables posted by showTrackInfo
     * and onPrepareDialog run on that thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The refresh spinner may be requested before the options menu exists. progressStartPending
     * records such a request so onCreateOptionsMenu can start the spinner later, and
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean needRefreshAction;
    /**
     * Contents of the track-info dialog (id 2), held in fields rather than in the dialog so
     * onSaveInstanceState can store them and onPrepareDialog can refill the views after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the AsyncTask doing the fetch. Both are cleared
     * when the result is shown or the progress dialog is cancelled, and pendingTrack is saved with
     * the instance so a recreated activity fetches it again.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose statistics came back empty. A later request for the same uri
     * skips the network fetch and shows an empty result at once. It is volatile because it is
     * written from a task callback and read elsewhere.
     */
    volatile String lastBadHtml;

    /**
     * Row to start once both the playlist and the service are ready. It is taken from the
     * AutoPlayTrack intent extra only on a fresh start, and -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. It starts row 0 when no
     * explicit autoPlayTrack was given, and is cleared after the first attempt whether or not
     * playback began.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while the player is paused. The flag is read before it is flipped. With timeBlinkOn false
     * the view is hidden and the flag becomes true, so the next tick shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so a tick can arrive before it
            // exists.
            if (currentTimeView != null) {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Once the player binds, adopts or hands over the playlist and then runs any pending autoplay.
     * It runs again after every rebind from onStart, which is how blinking and the playback UI
     * come back after onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Works only because AudioService returns a ServiceBinder. serviceRef.get() can still
            // yield null, which is why audioService is checked before it is used below.
            ServiceBinder radioBinder = (ServiceBinder) binder;
            audioService = (AudioService) radioBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the player is already paused on this playlist, blinking restarts here, because
            // onStop stopped it.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so this activity's list becomes the player's list
                // with autoplay off, and nothing starts until a row is chosen or the autoplay
                // logic below runs.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides hold the same playlist, the service's object is adopted so
                    // the current index and state are shared, and the adapter is pointed at it.
                    // For a different playlist the service keeps its own list, and
                    // isPlaylistActive stays false.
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
                // The && binds tighter than ||, so autoplay is allowed when the player is stopped,
                // or when it is paused on some other playlist. Example: paused on this same
                // playlist gives false, so returning to the screen does not restart the paused
                // track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track wins over the generic pending start of row 0. Both flags are
                // cleared even when canAutoPlay is false, so a later reconnect never tries
                // autoplay again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset. audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service that CacheSyncTask and the download, delete and progress menu
     * actions use. When it is not bound, those actions fall back to starting AudioCacheService
     * with an intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            // switchToFile is called with the shared cache file name before mergeAndDelete is
            // called with this screen's own file name. Keep that order when changing either call.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112738_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            progressTicker = null;
        }
    };
    /**
     * Reschedules itself once a second, but only while the player reports playing, so it stops by
     * itself on pause or stop. It prefers the seek bar's message queue and falls back to the time
     * view's queue when no seek bar was found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the player has none, and the time then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posText = TimeFormatter.format(pos);
                        setTimeText(posText);

                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String posText = TimeFormatter.format(pos);
                        setTimeText(posText);
                    } else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Always returns radio_event: Radio lower-cased, followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Accepts only the three RingtoneManager type constants. Anything else throws, so callers must
     * convert menu codes 1 to 3 before calling, as setSoundWithPermissionCheck does.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year are
     * present are added in that order inside parentheses, and the uri is appended when the item is
     * shareable. Without a title, only the uri is used. Example: title Song, artist A, no album,
     * year 1999 gives Song (A, 1999). A null item yields an empty text.
     */
    private String buildListeningToText(AudioItem trackInfo) {
        String listeningTo = "";
        String songName = "";
        String artistName = "";
        String albumName = "";
        String yearName = "";
        if (trackInfo != null) {
            songName = trackInfo.title;
            if (songName != null && songName.length() > 0) {
                artistName = trackInfo.artist;
                albumName = trackInfo.album;
                yearName = trackInfo.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                listeningTo = songName;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = songName + " (";
                    if (hasArtist) {
                        listeningTo += artistName;
                        if (hasAlbum) {
                            listeningTo += ", " + albumName;
                            if (hasYear) {
                                listeningTo += ", " + yearName;
                            }
                        } else if (hasYear) {
                            listeningTo += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        listeningTo += albumName;
                        if (hasYear) {
                            listeningTo += ", " + yearName;
                        }
                    } else {
                        if (hasYear) {
                            listeningTo += yearName;
                        }
                    }
                    listeningTo += ")";
                }
                // For remote items the uri follows after a space. Example: Song (A) followed by a
                // space and the item's uri.
                if (trackInfo.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += trackInfo.uri;
                }
            } else {
                // With no title, the uri alone is used, whether or not the item is remote. A null
                // or empty uri leaves the text empty.
                String uri = trackInfo.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = trackInfo.uri;
                }
            }
        }
        // Empty input stays empty rather than producing an empty listening_to sentence, so callers
        // can detect it and fall back to the station name.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }


    /**
     * Handles the storage permission step of setting a sound, where soundType is a menu code from
     * 1 to 3. The codes are stored first because the rationale dialog and the permission result
     * arrive later in other callbacks, and the same code is used as the permission request code so
     * onRequestPermissionsResult can tell which sound was wanted.
     */
    private void setSoundWithPermissionCheck(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial. The dialog's OK requests
            // the permission, while Cancel, any other button or dismissing the dialog clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Reads the field rather than soundType because this listener runs
                                // after the method has returned; the field still holds the same
                                // code unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio112738.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // With no rationale needed, the permission is requested directly with the menu
                // code as the request code.
                ActivityCompat.requestPermissions(Radio112738.this, permissions, soundType);
            }
        } else {
            // Permission is already granted, so menu codes are mapped to RingtoneManager types
            // right away: 1 ringtone, 2 notification, 3 alarm. Any other code does nothing, and
            // both pending fields are cleared either way.
            switch (soundType) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.action.LOAD", null, this, Radio112738_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112738_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion point for every track-info fetch. It clears the pending task and track first, so
     * onSaveInstanceState stops saving them and a cancel no longer targets the finished task. The
     * dialog work is posted to the handler, so it runs on the UI thread even when the caller is a
     * task callback.
     */
    void showTrackInfo(final AudioItem trackInfo, final ListenerStats result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (3) is removed rather than dismissed, so it is created
                    // fresh next time, and then the info dialog (2) is shown with its scroll
                    // position reset to the top.
                    removeDialog(3);
                    fillTrackInfo(trackInfo, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfoHtml(trackInfo.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem trackInfo, ListenerStats result) {
        String shoutcastText;
        // ListenerStats.empty() is compared by identity, so only that exact empty instance counts
        // as no statistics.
        if (result != null && result != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream goes under the item title after a blank line.
            // Example: title Station and song Tune give Station, two line separators, then Tune.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? trackInfo.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : trackInfo.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = trackInfo.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows;
        // only title, stream statistics and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    /**
     * True for any non-null uri other than the last one that returned empty statistics. Before any
     * failure lastBadHtml is null, so every non-null uri passes.
     */
    private boolean hasNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, while
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the player is playing this activity's playlist; in every other case
     * play is shown, so two screens never both show pause. The buttons are looked up lazily
     * because they live in the inflated control stub.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        int visibleButton = R.id.play;
        if (playing && isPlaylistActive()) visibleButton = R.id.pause;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleButton == R.id.pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleButton == R.id.pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates this activity's list and the service's list (they can be the same object) and
     * persists the mode under PLAYLIST_MODE. getDefaultPlaylistMode reads that key first, so the
     * saved value also wins on the next load or expand.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the mode is on disk before any following read of
                // the preferences.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Applies the mode through the service's setter and on this activity's list, then stores it
     * under REPEAT_MODE. PlaylistManagerReceiver reads that key for every playlist it installs.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player while keeping the player on its
     * current track. When the service already holds a different playlist, the method returns
     * without touching the service.
     */
    private void syncService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing. Otherwise the item is looked up in the new list by
                    // identity and then by uri, and -1 results when the service has no current
                    // item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on row 4 and that row still holds its current item,
                    // so the new list also starts at row 4, provided the new list has a row 4.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied even when the carry-over is skipped, so
                // savePlaylistPosition stores the real playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created with empty text and reused, so each message replaces the
            // previous text instead of creating a new Toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shown when the app cannot modify system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then checks again and continues
     * the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 is the code onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean permission = true;
        // Before API 23 no runtime check exists, so the permission is taken as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * Returns true when no TelephonyManager is available and false only when the device reports
     * PHONE_TYPE_NONE. startSetRingtoneService and the context menu use it to refuse ringtones on
     * such devices.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * The view is looked up on first use and the reference kept. onStop does not clear it, while
     * trackTitleView and seekBar are reset there.
     */
    private void setTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored with the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A swatch color of -1 means derive the accent from the toolbar theme's text color. If the
     * theme attribute is missing, accentColor keeps its previous value. The darker variant comes
     * from the theme's secondary color when the theme exists and equals the accent otherwise.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        accentColorDark = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        // Tints the play, pause and stop icons and colors the title and time text with the accent.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Here soundType is a RingtoneManager constant, and getSoundTypeLabel would throw on anything
     * else. The checks run in order: storage mounted, playlist present, valid row, not a live
     * stream, and, for ringtones only, a phone-capable device. Each failure shows a long toast,
     * and success starts SetRingtoneService with the item, its folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackInfo = null;
                if (playlist.isValidIndex(trackIndex)) trackInfo = playlist.getItem(trackIndex);
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices with no phone
                        // radio; only the ringtone is refused.
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", trackInfo);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current index on this activity's list before handing the list to the service, so
     * the player and the list agree. The row must also exist in the adapter; otherwise nothing is
     * sent to the player, although the index has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action and service class come from the bound service itself, with the row
            // passed as TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view is what lets refreshPlaybackUi rewrite the title,
            // since it sets the title only when this field is null.
            trackTitleView = null;
            // When the binding was lost, it is re-established, and onServiceConnected will refresh
            // the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. A list with
     * no tracks, carrying path, modes and owner, is published through setLoadedPlaylist before the
     * EXPAND request, and the manager saves the result after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112738_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112738/radio_playlist_485542_504518_112738";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112738_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112738_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112738_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112738_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112738_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112738_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
        // in PlaylistManagerReceiver.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112738));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePlaylistPosition stored under listIndex, starting
        // at row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Runs the same autoplay rules as onServiceConnected for whichever of the two arrives
        // last. Without a service nothing happens here and the flags wait for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending start there is nothing to do, and
                // this early return skips clearing the already false flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file for shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: the saved PLAYLIST_MODE preference, then this activity's list, then the
     * service, then SEQUENTIAL. valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * True only when the player holds a list that isSamePlaylist accepts as this activity's.
     * Player broadcasts, play-button visibility and the prev/next buttons all depend on this test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Start once the menu item exists.
            progressStartPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed will not
     * start later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Does nothing unless the player holds this activity's playlist. Otherwise it shows the
     * current position, or 0:00 without a track, restarts the once-per-second updater while
     * playing, and sets the play or pause button.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is written only while the view reference is null; playTrackAt clears
                // that reference so a new track updates the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager service through the static setLoadedPlaylist holder, not
     * through the intent, so that call must come before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.action.SAVE", null, this,
                Radio112738_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112738_playlist.json");
        Radio112738_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112738_activity_title);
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
        // Answers through the shared static helper with the string material as its second
        // argument.
        return sSettingsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50 (the write-settings screen) is handled here. When the permission is now
     * granted and a request is pending, setSoundWithPermissionCheck runs again to handle the
     * storage permission; otherwise the pending request is dropped. super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canWrite = false;
        switch (requestCode) {
            case 50:
                canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermissionCheck(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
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
        if (view != null) {
            int viewID = view.getId();
            // Play hands this activity's list to the player and sends the list's current index as
            // TRACK_INDEX, or 0 when there is no list. Nothing happens before the service is
            // bound.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // When the player is on another list, prev and next only move this list's cursor
                // and repaint the rows, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getDefaultPlaylistMode, so a saved
                // preference decides the current state even if the list object differs.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, reading the mode
                // from this list and treating a missing list as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action and the item id carries the row, which
        // onContextItemSelected reads back. Group 6 opens track info, 1 to 3 set sounds, and 4
        // shares.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem mediaItem = playlist.getItem(index);
            if (mediaItem != null) {
                menu.setHeaderTitle(mediaItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone-capable device, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row index, and -1 is passed to super unhandled.
        int trackIndex = item.getItemId();
        int groupID = item.getGroupId();
        if (trackIndex != -1) {
            switch (groupID) {
                case 1:
                    if (ringtoneAllowed) {
                        // Sound requests check write-settings access first, then storage. Without
                        // write-settings access the system screen is opened, and onActivityResult
                        // resumes the flow.
                        if (canWriteSettings()) {
                            setSoundWithPermissionCheck(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermissionCheck(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermissionCheck(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String trackText = "";
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getItem(trackIndex);
                            if (mediaItem != null) {
                                trackText = buildListeningToText(mediaItem);
                                // An empty text from buildListeningToText falls back to the
                                // station name for themeId.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, StationNames.getName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            mediaItem.type.isLiveStream();
                            // Opening dialog 3 is what starts the fetch: onPrepareDialog reads
                            // pendingTrack and launches the matching task.
                            pendingTrack = mediaItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            PendingIntent pendingIntent = null;
                            // Two distinct request codes keep the play PendingIntent and the
                            // playlist-load PendingIntent from being treated as the same one by
                            // the system.
                            int nextCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112738_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                            }
                            Intent refreshIntent = Radio112738_PlaylistManager.createLoadIntent(this, "Radio112738_playlist.json");
                            // The playlist load intent is wrapped so the player can reload this
                            // playlist by itself, and it travels inside the play intent.
                            pendingIntent = PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            pendingIntent = PendingIntent.getService(this, nextCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly,
                                // with duplicates off and autoplay on, so the play PendingIntent
                                // fires when the file is ready. Otherwise the same request goes
                                // out as an intent that starts AudioCacheService.
                                if (audioCacheService != null) {
                                    boolean allowDuplicates = false;
                                    boolean autoPlay = true;
                                    audioCacheService.download(audioItem.uri, allowDuplicates, autoPlay, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download without autoplay. Live streams and non-downloadable
                            // items are ignored.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // player's list, so they never interrupt a different track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // Resets the saved progress of the row to 0. If the row is the playing
                        // track, playback is stopped first and the list always repaints; otherwise
                        // it repaints only when the cache service was there to reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts reach only receivers inside this app, and onStart registers all three
        // receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112738_activity_title);
        // Initialize music controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            // If the control layout cannot be inflated, the stub is hidden and the button lookups
            // below find nothing.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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
        // The layout must contain the recycler view, because it is dereferenced at once here and
        // used without checks later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }
        boolean trackInfoWasShowing = false;
        boolean onTrackInfo = false;
        // Restores the dialog fields, status text and menu flags. A saved pendingTrack means a
        // track-info fetch was interrupted, and onTrackInfo records that for the cache age chosen
        // below.
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            onTrackInfo = pendingTrack != null;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Autoplay is read only on a fresh start, so recreation after rotation never starts a
            // track again.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        // If the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. Only the flags are set, and the spinner resumes
        // when an expand is running.
        boolean stillExpanding = Radio112738_PlaylistManager.isLoadingOrExpanding(this);
        if (!stillExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112738_track_types, R.array.Radio112738_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long staleTime = 86400000L;
                // 86400000 ms is one day. The cache may be that old unless track info was open or
                // being fetched, in which case maxAge 0 is passed instead.
                long maxAge = onTrackInfo || trackInfoWasShowing ? 0 : staleTime;
                loadPlaylistFromCache(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown right away, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112738/radio_playlist_485542_504518_112738";
                expander = expander.addTracks(this, R.array.Radio112738_track_files, R.array.Radio112738_track_titles, R.array.Radio112738_track_descriptions, R.array.Radio112738_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112738_track_types, R.array.Radio112738_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112738_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the accent from the toolbar theme;
        // onToolbarSwatchReady applies a real swatch later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;

            case 3:
                // The indeterminate progress dialog shown while track info loads. Cancelling it
                // stops the fetch and removes the dialog, so the next request builds a new one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel does nothing extra, so the dialog is
                        // only dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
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
        // When sharing is visible the item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareVisible) {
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
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task (with interruption) means no callback will show a dialog on an
        // activity that is going away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.share:
                String listeningText = "";

                // Share text prefers the player's now-playing text when the player has a track,
                // but skips the placeholder no_track string. A remote item's uri is appended after
                // a space.
                if (audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, songName);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null) {
                        if (trackInfo.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += trackInfo.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the player, the text comes from this list's current row.
                    AudioItem mediaItem = playlist.getCurrentItem();
                    listeningText = buildListeningToText(mediaItem);
                }
                // If nothing usable was found, the station name is shared instead.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the scroll row and the current track in preferences even
        // when the activity is killed afterwards.
        super.onPause();
        // Save current playlist position
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section shows its heading, divider and text only when its field is
                // non-empty, and hides all three otherwise. A missing title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }

                    // Display Stream info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the new text has
                            // to be laid out before scrollTo can reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }
                break;

            // Get track info
            case 3:
                // Starts the fetch for pendingTrack whenever the progress dialog is prepared.
                // Streams use ListenerStatsTask, unless their uri equals lastBadHtml, in which case
                // an empty result is shown at once. Assets use AssetInfoTask and other files use
                // MetadataLoader. Each task is kept in pendingTask so that cancelling the dialog,
                // or destroying the activity, can cancel it.
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        // Get SHOUTcast metadata
                        if (hasNewTrackInfoHtml(pendingTrack.uri)) {
                            final AudioItem trackInfo = pendingTrack;
                            pendingTrack = trackInfo;
                            ListenerStatsTask.LoadCallback listener = new ListenerStatsTask.LoadCallback() {
                                @Override
                                public void onLoaded(ListenerStats result) {
                                    // An empty result marks this uri as bad, so the next request
                                    // for it skips the network.
                                    if (result == ListenerStats.empty()) {
                                        lastBadHtml = trackInfo.uri;
                                    }
                                    showTrackInfo(trackInfo, result);
                                }
                            };
                            // The task is kept in pendingTask before it starts, so a cancel that
                            // arrives at once can still stop it.
                            ListenerStatsTask siTask = new ListenerStatsTask(listener);
                            pendingTask = siTask;
                            siTask.execute(pendingTrack.uri);
                        } else {
                            showTrackInfo(pendingTrack, ListenerStats.empty());
                        }
                    } else {
                        final AudioItem trackInfo = pendingTrack;
                        pendingTrack = trackInfo;
                        // The dialog is filled from the AudioItem and an empty statistics result,
                        // whichever task finishes.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                ListenerStats result = ListenerStats.empty();
                                showTrackInfo(trackInfo, result);
                            }
                        };
                        if (pendingTrack.isAsset()) {
                            // Read metadata from assets
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String name = pendingTrack.uri;
                                String filePath = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // radio and uri a.mp3 open radio/a.mp3, while an empty or missing
                                // folder opens a.mp3.
                                if (filePath != null && !filePath.equals("")) {
                                    name = filePath + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // dialog still appears, filled with the item's own fields.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackInfo, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read metadata from internet
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingTrack.uri);
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, for example after recreation once the fetch had
                    // finished, the progress dialog is removed on the next loop turn rather than
                    // left spinning.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermissionCheck and map to the ringtone,
        // notification and alarm types. The first grant result decides, and a denial simply drops
        // the request.
        int soundType = -1;
        switch (requestCode) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, soundType);
                }
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, soundType);
                }
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen the expandable list is re-synced from the manager's status:
        // expanded means expand again, and saved means reload with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved scroll offset is read live from the dialog's scroll view, so rotation keeps
        // the reader's place.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds to the player with the START action only when no bind is active or in flight.
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then finishes the
        // setup.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Set up audio service broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so each start registers exactly once.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes immediately from any still-bound service, because the connection callback may
        // not run again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop, but not while the manager is saving or expanding, so this
        // request cannot overlap one that is already running.
        if (playlistExpandable && !Radio112738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding on serviceStarted as well releases a bind whose connection had not yet
        // arrived.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // The cached title and seek bar references are dropped, so they are looked up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // Blinking resumes from onServiceConnected when the player is still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control panel background as it is, but the text color is still
        // applied as the accent.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylistPosition() {
        int index = 0;
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is, together with the list's
            // playerState name and current index.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save position of the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the playlist's current track index and state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors player broadcasts onto the controls, title and list. It works only while registered,
     * from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this activity's playlist is the one in the player.
            if (isPlaylistActive() == false) {
                return;
            }

            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no state, so the service
                // must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing already shows pause so the user can interrupt the load, and
                        // resets the bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily only here; after onStop it stays null
                        // until the next Stopped state.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Retain the status text display.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time through refreshPlaybackUi, which also
                    // restarts the once-per-second updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only Paused starts the blinking. Preparing, Stopped and Playing stop it
                    // with the time view visible.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the playlist items, particularly to show progress of caching and the currently playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change repaints the whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // The position update works without a seek bar; only the time text changes then.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String posText = TimeFormatter.format(seekPos);
                    setTimeText(posText);
                } else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    String posText = TimeFormatter.format(seekPos);
                    setTimeText(posText);
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. While stopped, any other text is
                // replaced by an empty title unless no_track is already on display.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // Error messages replace the title but leave the buttons and time as they are.
                String errMsg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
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

            if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded, and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist manager has loaded the saved playlist.
            if ("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the player held the
                // old list or no list at all.
                boolean wasSameAsPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                // The manager hands the playlist over through its static holder, and nothing
                // happens when that holder is empty.
                Playlist loadedPlaylist = Radio112738_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list always gets the saved repeat and shuffle modes, whatever was
                    // stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced first, then the list is redrawn,
                    // saved and, when the player held the old list, handed to the player.
                    syncService(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (wasSameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
                // The playlist manager failed to load a playlist.
            } else if ("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
                // The playlist manager has expanded the default playlist.
            } else if ("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSameAsPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio112738_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService(playlist);
                    refreshPlaylistView();
                    if (wasSameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expanded lists are not saved here because expandPlaylist asked the manager to
                // save after expanding. The spinner stops even when no playlist arrived.
                stopRefreshSpinner();
            } else if ("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaeasylistening.Radio112738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist manager encountered an error somewhere in the process.
                String statusText = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the player's
     * state, returning true when any row needs a repaint. doInBackground runs off the UI thread
     * and checks isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must refer to the activity before the task runs, because doInBackground reads the
         * playlist and both services through it.
         */
        Radio112738 outerActivity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean repaint = false;
            // Only the null checks use this snapshot; the loops below read the activity's field
            // again.
            Playlist playlist = outerActivity.playlist;
            if (playlist != null && outerActivity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (outerActivity.audioService != null) {
                    // For each item in the playlist, update the cache item.
                    boolean isCurrentPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    // When the player holds another list, the current item is a placeholder, so no
                    // row counts as current.
                    for (int i = 0, count = outerActivity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (outerActivity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. With caching
                                // disabled the file is never checked and isValid stays false, so
                                // every such flag is cleared.
                                if (cacheItem.downloaded) {
                                    File file = null;
                                    boolean isValid = false;
                                    if (enabled && outerActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = outerActivity.audioCacheService.getCachePath(cacheItem.fileName);
                                        file = new File(path);
                                        isValid = file.exists();
                                    }
                                    if (!isValid) {
                                        outerActivity.audioCacheService.setItemFlag(uri, false);
                                        repaint = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;
                                    boolean isValid = false;
                                    if (enabled && outerActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = outerActivity.audioCacheService.getCachePath(cacheItem.fileName);
                                        file = new File(path);
                                        isValid = file.exists();
                                    }
                                    if (isValid) {
                                        outerActivity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaint = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, queued entries are requested again,
                                    // except live streams and non-downloadable items.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        outerActivity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                // If this item is in a playing/streaming state, but shouldn't be, clear the state.
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // player's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        repaint = true;
                                    }
                                }
                            }
                            // If this is the currently playing item, ensure that its state is correct
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current row is marked STREAMING or PLAYING to match the
                                // player, or PAUSED; a stopped player leaves the row's state as it
                                // was.
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    repaint = true;
                                } else if (outerActivity.audioService.isPaused()) {
                                    outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    repaint = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running, so just sync the cache items to the files on disk.
                    for (int i = 0, count = outerActivity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (outerActivity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    File file = null;
                                    boolean isValid = false;
                                    if (enabled && outerActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = outerActivity.audioCacheService.getCachePath(cacheItem.fileName);
                                        file = new File(path);
                                        isValid = file.exists();
                                    }
                                    if (!isValid) {
                                        outerActivity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    File file = null;
                                    boolean isValid = false;
                                    if (enabled && outerActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = outerActivity.audioCacheService.getCachePath(cacheItem.fileName);
                                        file = new File(path);
                                        isValid = file.exists();
                                    }
                                    if (isValid) {
                                        outerActivity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                repaint = true;
                            }
                        }
                    }
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService audioCacheService = outerActivity.audioCacheService;
            }
            return new Boolean(repaint);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean flag) {
            // The list is repainted only when the task was not cancelled, something changed, and
            // the recycler view still exists.
            if (!isCancelled() && flag && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Drops the references to the pending fetch without cancelling the task.
     */
    void resetTrackInfo()  { pendingTask = null; pendingTrack = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
