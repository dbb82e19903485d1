/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. It also offers per-track actions: track info, ringtone, notification or alarm
 * sound, sharing, and cache downloads. The playlist is either built at creation from resource
 * arrays or loaded and expanded by Radio112752_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the player and registers the receivers, and
 * onStop saves, unbinds and unregisters in turn. Throughout, the activity's playlist and the
 * service's playlist are kept in step through isSamePlaylist checks, and one-shot auto-play
 * requests are cleared as soon as they are acted on.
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

public class Radio112752 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; its only use here is
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color delivered by onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the audio receiver compares it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every caller null-checks it
     * because it stays null until the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * While this is null, the cache context actions fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not keep working on a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after layout in onPrepareDialog and reset to
     * 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These track info fields are written by fillTrackInfo or restored from the saved bundle, then
     * read by onPrepareDialog. fillTrackInfo sets artist, album and year to "", so those sections
     * stay hidden unless a restored bundle holds values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), saved as "GettingTrackInfo", and
     * cleared when the info arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write made on any thread is seen on the UI thread. A live stream
     * whose uri equals this value skips the listener stats fetch and shows empty stats at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It controls
     * the initial refresh, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and updateRecyclerView first has both a playlist and a service acts on it
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean nonConfigRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu replays it and saved state carries it across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's view of the playlist. After binding it may be the very instance the service
     * holds, so index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader activeTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A value of -1 means unset; onCreate fills it from StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName for fallback text.
     */
    int accentColor = -1;
    /**
     * Holds the request code (1, 2 or 3) of a ringtone action waiting on a permission; -1 means
     * none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index passed as trackIndex, not a ringtone type.
     * Every path resets it to -1 together with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint; applyToolbarColors replaces it with the toolbar theme's text color or the
     * swatch color.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding covers the gap after
     * bindService so that onStart or playTrack do not bind twice, and onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags start false; while false, those context menu
     * entries are not added and their selections do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry of the item context menu; shareEnabled separately decides whether the
     * options menu share item stays.
     */
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Blink phase of the elapsed-time view: the next blink tick applies this visibility and then
     * flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * track info fallbacks rely on it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state; -1 means none. It wins over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the following code still
            // null-checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, so the screen reflects whatever the
            // service was already doing before any playlist hand-off.
            updatePlaybackUi();

            // A service paused on this playlist resumes the blinking time display that marks a
            // paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance, so both share the current index and
                // state, and the adapter is rebound to it. If the service holds nothing or an
                // empty list, it is given ours. A different non-empty playlist is left alone.
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or is paused on
                // another playlist. For example, with autoPlayTrack 2 and the service paused on
                // this same playlist, nothing plays and the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here, with autoPlayPending already cleared, keeps the generic
                    // start-from-track-0 branch below from also firing.
                    return;
                }

                // The generic launch request starts from track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file switch comes before the merge, so the merge's entries land in the cache
            // file just switched to.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112752_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears activeTask along with cacheBound.
            activeTask = null;
        }
    };

    // Toggles the elapsed time between visible and invisible while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                TextView localTextView;
                int visibility;
                // The view gets the current phase before the flag flips, so successive ticks
                // alternate. Starting from timeVisible false, the first tick hides the time and
                // the second shows it.
                if (timeVisible) {
                    localTextView = timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    localTextView = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                localTextView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and shows it on the seek bar, when
     * present, and in the time text. It reposts itself only while the service reports playing, so
     * the chain ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated, and the repost goes through the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A non-empty title gets a parenthesised list of whichever
     * of artist, album and year are non-empty, separated by ", ". For example, title Song, artist
     * A, no album and year 1999 give "Song (A, 1999)", and album B alone gives "Song (B)". Remote
     * items then get a space and their uri appended. With no title the bare uri is used, and with
     * neither the text is empty. The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title, with a space only when the title is
                // non-empty; a local item shares just the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // With a null item or no title and no uri, this yields listening_to formatted with "",
        // which callers compare against to detect "nothing to share".
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and track index first, so both the storage-permission callback and
     * the rationale dialog can finish the action later. If write-external-storage is granted, it
     * acts at once; otherwise it shows a rationale dialog or asks directly. In each case the
     * pending values end at -1 once resolved or abandoned.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        int ringtoneType;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;

        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);

                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the platform's positive and negative button ids. OK asks
                        // for the permission using the stored request code, and Cancel or any
                        // other button drops the pending action.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio112752.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                // The dialog's cancel listener covers dismissal by back or an outside touch, which
                // click listeners never see.
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;
            case 2:
                ringtoneType = 2;
                setRingtoneFromTrack(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                setRingtoneFromTrack(trackIndex, ringtoneType);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome comes back through PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent refreshPlaylistIntent;

        refreshPlaylistIntent = new Intent("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.LOAD", null, this, Radio112752_PlaylistManager.class);

        refreshPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112752_playlist.json");

        refreshPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(refreshPlaylistIntent);
    }

    /**
     * Delivers fetched info to the screen. The task references are cleared at once, and the dialog
     * work is posted to the main-thread handler, so it runs on the UI thread even when the caller
     * is not there.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // builds a fresh one. The flag must be set before showDialog(2), because
                    // onPrepareDialog fills the views only while showingTrackInfo is true.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists it as "PLAYLIST_MODE". getShuffleMode reads that key before
     * anything else. commit writes synchronously, and the toast appears only for a non-empty
     * message; the menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, then persists it as "REPEAT_MODE".
     * PlaylistManagerReceiver reapplies that key to every playlist it loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the track info texts from the item and optional listener stats. Stats count only when
     * non-null and not the ListenerStats.empty() instance, compared by reference. A song title
     * from the stats is appended to the item title after two line separators. The stats block has
     * one line each for status (online when status is nonzero), current and unique listeners,
     * peak, max and bitrate.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats result) {
        String shoutcast;
        if (result != null && result != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * separate cancel listener handles back and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,clickListener)
                .setNegativeButton(android.R.string.cancel,clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the caller reports playing and the service holds this
     * playlist; otherwise the play button shows. For example, a service playing another station's
     * playlist leaves this screen showing play. Buttons are looked up lazily because onCreate may
     * run before the controls are inflated.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean playing = play && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with an empty path; otherwise it checks whether the file at
     * the service's cache path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * A null uri counts as not new, and so does the uri last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used on API levels where writing system settings needs the user's approval. OK opens the
     * system screen for this package with request code 50, and onActivityResult then resumes
     * through requestRingtonePermission with the stored values.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        this.pendingRequestCode = code;
        this.pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case -1:
                                Intent permit = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permit.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                startActivityForResult(permit, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track if it is the same playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist object, no index
                // transfer is needed. Otherwise the loaded list must be the same playlist, or the
                // service keeps what it has.
                if (!currentPlaylist.equals((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is
                    // still its current item; otherwise the current item is searched for in the
                    // loaded list, by item first and then by uri. For example, if the playing item
                    // moved from index 4 to 6 in the reloaded list, indexOf returns 6.
                    int current_index = currentPlaylist.getCurrentIndex();
                    if (current_index == -1 || !AudioItem.areSame(currentPlaylist.getItem(current_index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            current_index = loadedPlaylist.indexOf(current_item);
                            if (current_index == -1) {
                                current_index = loadedPlaylist.indexOfUri(current_item.uri);
                            }
                        } else {
                            current_index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the reloaded list
                    // leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(current_index)) {
                        loadedPlaylist.setCurrentIndex(current_index);
                    }
                }
                // Copying the service's playback state lets the list rows show the same play or
                // pause state as the service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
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
     * A colorPrimary of -1 means "use the toolbar theme's text color". If that theme attribute is
     * missing, themeColor keeps its previous value. secondaryColor is derived from the theme when
     * one exists and otherwise equals themeColor. The play, pause and stop icons are tinted with
     * SRC_IN, and the title and time texts get the same color.
     */
    private void applyToolbarColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = colorPrimary;
            }
        } else {
            themeColor = colorPrimary;
        }

        secondaryColor = themeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nameText = (TextView) findViewById(R.id.track_title);
        if (nameText != null) {
            nameText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for type 1 a phone radio. Each failure shows a long toast and stops. On success,
     * SetRingtoneService is started with the item, the playlist folder and the type, and it
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        AudioItem item;

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceRequest = new Intent(this, SetRingtoneService.class);
                    serviceRequest.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                    serviceRequest.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceRequest.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(serviceRequest);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Lazily finds the time view, because onStop clears other cached views and the controls come
     * from a stub.
     */
    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the playlist to the index before handing it to the service, so the service starts from
     * that track. The play request goes out only when the adapter has an item at that index and a
     * service exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it sets the title only when this view is null.
            trackTitleView = null;
            // If not yet bound, it binds with the same play intent, and onServiceConnected later
            // refreshes the UI; serviceBinding stops onStart from binding again meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it still reaches saved state.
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
     * Maps ringtone type values to display names: 4 is alarm sound, 1 is ringtone and 2 is
     * notification sound. Any other value throws IllegalArgumentException, so callers must turn
     * request code 3 into 4 before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String applicationName = "Radio";
        String eventName;

        eventName = applicationName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Starts an asynchronous expansion of the resource track arrays. It first builds a playlist
     * from the path, automatic source, stored shuffle mode, repeat OFF and this class's name, and
     * publishes it through the manager's static setter before sending the EXPAND intent. The
     * intent carries the four array ids, the JSON file name and a request to save after expanding.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent;
        Playlist.PlaylistExpander expander;

        expandPlaylistIntent = new Intent("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112752_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112752/radio_playlist_485542_504518_112752";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio112752_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112752_track_files);
        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112752_track_titles);
        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112752_track_descriptions);
        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112752_track_types);

        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112752_playlist.json");

        expandPlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaylistState. The same one-shot auto-play rules as
     * onServiceConnected follow, but only when both playlist and service exist. Whichever of the
     * two methods sees both first consumes the request.
     */
    private void updateRecyclerView() {
        AudioListAdapter audio_adapter;
        SharedPreferences prefs;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio112752));
        } else {
            audio_adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (audio_adapter != null) {
                audio_adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position;

            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack takes priority. Both branches clear autoPlayPending afterwards,
                // while the else branch returns early and leaves the flags untouched.
                if (autoPlayTrack >= 0) {
                    boolean playlist_matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlist_matches) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playlist_matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlist_matches) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE". This file is separate from getPreferences, which
     * stores the per-activity list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the mode in order: stored preference, activity playlist, service, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle;

        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        shuffle = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Does nothing until the layout manager exists. It records the first fully visible row,
     * falling back to 0 for NO_POSITION, and when a playlist exists also its player state name and
     * current index.
     */
    private void savePlaylistState() {
        int first_item_position;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            first_item_position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_item_position == RecyclerView.NO_POSITION) {
                first_item_position = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first_item_position);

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
     * True when the service holds this same playlist, whether or not it is actually playing;
     * callers combine it with isPlaying or the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Makes the time visible again, since the blinker may have stopped on an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 no approval is needed, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE says no.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * records progressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu created later will not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched only while the cached
     * title view is null, the time shows the current position or "0:00", and the once-a-second
     * updater is started when playing.
     */
    private void updatePlaybackUi() {
        int position;
        String formatted;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                formatted = position != -1 ? TimeFormatter.format(position) : "0:00";

                setTimeText(formatted);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before sending SAVE, and the
     * receiver gets PLAYLIST_SAVED or an ERROR status back.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent;

        savePlaylistIntent = new Intent("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.action.SAVE", null, this, Radio112752_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112752_playlist.json");

        Radio112752_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem itemAt = this.playlist.getItem(i);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112752_activity_title);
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
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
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
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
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
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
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
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, not just
                    // the playlist's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int index;
        int group_id;
        PendingIntent preparedEnd;
        Intent startIntent;
        int requestCode;

        index = menuItem.getItemId();

        if (index != -1) {
            group_id = menuItem.getGroupId();

            switch (group_id) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(index);
                        if (info != null) {
                            info.type.isLiveStream();
                            pendingTrackItem = info;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                            return true;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                case 2:
                    // set notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                            return true;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                case 3:
                    // set alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                            return true;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                case 4:
                    // share
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String trackName = buildShareText(item);
                                // When the item yields no usable text, the share falls back to the
                                // station's name.
                                if (trackName.equals(getString(R.string.listening_to, ""))) {
                                    trackName = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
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
                    return true;
                case 11:
                    // Download and play when ready
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). PendingIntents that differ only in extras would
                            // otherwise be treated as the same one, and the newer extras could be
                            // lost.
                            requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // This play intent targets AudioService directly and carries the
                            // playlist id, the manager's action prefix, the title and a nested
                            // PendingIntent that reloads the saved playlist. Together they let
                            // playback start after the download even without this activity.
                            Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112752_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio112752_PlaylistManager.createLoadIntent(this, "Radio112752_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            preparedEnd = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service downloads directly with the prepared intent;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (preparedEnd != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, preparedEnd);
                                    break;
                                }
                                startIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", preparedEnd);
                                startService(startIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                                return true;
                            }
                            startIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
                            startIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            startService(startIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Play
                    playTrack(index);
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    return true;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    return true;
                case 18:
                    // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean reset_all = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            reset_all = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            reset_all = true;
                        }
                        if (reset_all) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    // Remove from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item.uri);
                                return true;
                            }
                            startIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item.uri);
                            startService(startIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Handle our tracking
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The local broadcast manager must exist before onStart, which registers all receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112752_activity_title);

        // The controls layout is inflated into the stub, keeping the ids of its inner views, so
        // the play, pause and stop lookups below can find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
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

        // Only a still-unset color (-1) is replaced with the default station id.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean restoring_track_info;

        // Restores the track info fields and flags from onSaveInstanceState. A pending fetch item
        // counts as restoring track info, which later selects a zero max age for the playlist
        // refresh.
        if (bundle != null) {
            restoring_track_info = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring_track_info;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoring_track_info = true;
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

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoring_track_info = false;
        }

        boolean from_notification;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so a configuration change does
            // not restart playback.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            from_notification = intent.getBooleanExtra("fromNotification", false);
        } else {
            from_notification = false;
        }

        // Launches from a notification and recreated instances never trigger the generic
        // auto-play.
        autoPlayPending = bundle == null && !from_notification;

        // When the manager is idle, an expandable playlist is reloaded from its saved JSON. The
        // max age is one day (86400000 ms), or 0 when track info is showing or being restored. A
        // plain playlist is built at once from the resource arrays and bound to the list.
        if (!Radio112752_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112752_track_types, R.array.Radio112752_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(!showingTrackInfo && !restoring_track_info ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112752/radio_playlist_485542_504518_112752";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio112752_track_files,
                        R.array.Radio112752_track_titles,
                        R.array.Radio112752_track_descriptions,
                        R.array.Radio112752_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                updateRecyclerView();
            }
        } else {
            // When the manager is busy, flags are recomputed only on a fresh start, since saved
            // state already restored them; an ongoing expansion resumes the spinner.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112752_track_types, R.array.Radio112752_track_files);
            }

            if (Radio112752_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is recorded when a display is
        // available.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colors are applied until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                Intent shareIntent;
                String shareText = "";

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote current item. Failing that it uses the
                // playlist's current item, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so a recreated screen
        // scrolls back to the same row.
        savePlaylistState();
        nonConfigRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        // The scroll position is restored in a posted runnable, after layout,
                        // since scrolling before the text is measured would be clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // Live streams fetch listener stats, unless this uri is the one in lastBadHtml;
                // then the info is shown at once with empty stats.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Radio112752ListenerStatsCallback callback = new Radio112752ListenerStatsCallback(this, trackItem);
                        ListenerStatsTask loader = new ListenerStatsTask(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ListenerStats.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoCallback callback = new Radio112752TrackInfoCallback(this, trackItem);

                // Asset items open a file descriptor for the asset inside the playlist folder, or
                // at the bare uri when there is no folder. If opening fails, the fetch is dropped
                // and a runnable is posted to the handler instead. Other items are read as
                // streams.
                if (trackItem.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    trackInfoTask = loader;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio112752ShowTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                StreamInfoTask loader = new StreamInfoTask(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio112752ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112752_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Binds the Service to the Activity
            // and creates it if it is not already running.
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter;

            audioFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;

            ringtoneFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;

            playlistFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio112752_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a connected or still-connecting service and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorPrimary) {
        if (colorBackground != -1) {
            this.toolbarColor = colorBackground;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(colorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's outcomes. A loaded or expanded playlist becomes the activity's
     * playlist with the stored repeat mode and resolved shuffle mode, and is then synced to the
     * service and rebound to the list. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event;
            boolean sync_service;
            Playlist loaded_playlist;
            Playlist.RepeatMode repeat_mode;
            Playlist.ShuffleMode shuffle;

            event = intent.getAction();
            sync_service = false;

            if ("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Whether the service should receive the new list is decided before the playlist
                // field is replaced, comparing against the old playlist. It does so when the
                // service holds nothing or the same playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sync_service = true;
                }

                // A loaded playlist starts with the saved repeat mode and the shuffle mode from
                // getShuffleMode, whatever was stored with it.
                repeat_mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffle = getShuffleMode();
                loaded_playlist = Radio112752_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // Only the loaded path saves here; the expansion request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (sync_service) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sync_service = true;
                }

                repeat_mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffle = getShuffleMode();
                loaded_playlist = Radio112752_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    if (sync_service) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if (!"com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.ixlevan.usaeasylistening.Radio112752.PlaylistManager.broadcast.ERROR".equals(event)) {
                String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
                    switch (playlist_status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Broadcasts are ignored while the service holds another playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio112752.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    // Stopped resets progress, shows play and blanks the title unless it is
                    // already the no_track text. Playing restarts the progress updater through
                    // updatePlaybackUi. Paused shows play and blinks the time.
                    case Preparing:
                        if (Radio112752.this.audioService != null) {
                            Radio112752.this.setTrackTitle(Radio112752.this.audioService.getNowPlayingText());
                        }
                        Radio112752.this.updatePlayPauseButtons(true);
                        Radio112752.this.stopBlinking();
                        if (Radio112752.this.seekBar != null) {
                            Radio112752.this.seekBar.setProgress(0);
                        }
                        Radio112752.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio112752.this.resetProgress();
                        Radio112752.this.updatePlayPauseButtons(false);
                        Radio112752.this.stopBlinking();
                        if (Radio112752.this.statusText != null
                                && !Radio112752.this.statusText.equals(Radio112752.this.getString(R.string.no_track))) {
                            Radio112752.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio112752.this.updatePlaybackUi();
                        Radio112752.this.updatePlayPauseButtons(true);
                        Radio112752.this.stopBlinking();
                        break;
                    case Paused:
                        Radio112752.this.updatePlayPauseButtons(false);
                        Radio112752.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Radio112752.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio112752.this.seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    Radio112752.this.seekBar.setProgress(position);
                    Radio112752.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                Radio112752.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Incoming text is blanked while the
                // service is stopped and the current title is not no_track, matching the Stopped
                // case above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio112752.this.audioService != null
                            && Radio112752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio112752.this.statusText != null
                            && !Radio112752.this.statusText.equals(Radio112752.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio112752.this.getString(R.string.no_track);
                }
                Radio112752.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio112752.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist, services and cache check through this reference.
         */
        Radio112752 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keep_cached = CacheSettings.isCacheEnabled();
                boolean auto_download = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean is_this_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current_item = is_this_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int item_count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem audio_item = activity.playlist.getItem(i);
                        if (audio_item != null) {
                            String uri = audio_item.uri;
                            boolean is_this_track = audio_item.isSameAs(current_item);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (!(keep_cached && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep_cached && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (auto_download && state == CacheItem.CacheState.QUEUED) {
                                    if (audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audio_item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!is_this_playlist || !is_this_track)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. Any other state leaves it
                            // unchanged and skips it.
                            if (is_this_playlist && is_this_track) {
                                AudioCacheService service;
                                CacheItem.CacheState new_state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        new_state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        new_state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    new_state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, new_state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int item_count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem audio_item = activity.playlist.getItem(i);
                        if (audio_item != null) {
                            String uri = audio_item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (keep_cached && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep_cached && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Drops both the fetch task and its pending item.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackItem = null; }
    /**
     * Resets the saved scroll offset of the track info text to the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
