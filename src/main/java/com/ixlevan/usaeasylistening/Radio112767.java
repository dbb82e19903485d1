/*
 * Presents a radio playlist as a scrolling list with play, pause, stop, previous and next
 * controls, while the playback itself runs in a bound AudioService that is driven by action
 * intents and a few direct calls. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded and expanded by Radio112767_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. Playback changes come back the same way to
 * AudioServiceReceiver, which drives the title, elapsed time, blink and buttons. Binding and
 * receiver registration happen in onStart and are undone in onStop. Track info runs through
 * progress dialog 3, a background lookup and a posted showTrackInfo that opens dialog 2, and sound
 * actions pass a write-settings step and then a storage-permission step before SetRingtoneService
 * is started.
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
 * Acts as the click listener for the control buttons and as both the item-click and the
 * context-menu listener of AudioListAdapter, so taps on buttons and on rows all arrive in this
 * class.
 */
public class Radio112767 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and the value is later
     * passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    private static boolean trackInfoEnabled = true;

    /**
     * Pending permission request: the sound type (1 ringtone, 2 notification, 3 alarm) and the row
     * index, both -1 when nothing is pending. The type doubles as the request code for
     * requestPermissions, which is how onRequestPermissionsResult knows which sound to set.
     * resetPermissionRequest puts both back to -1 after every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    private int themeColor = -536870913;
    /**
     * Set from the text swatch in onToolbarSwatchReady and used as the background colour of the
     * control bar.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceStarting is raised when bindService has been called but onServiceConnected has not
     * run yet. onStart skips binding while either flag is set, and onStop unbinds when either is
     * set, so a bind still pending at stop is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink. resetBlink leaves it unchanged, so a later start resumes from
     * whatever phase was last reached.
     */
    private boolean blinkVisible = false;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private final Handler handler = new Handler();
    /**
     * Display rotation captured near the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;

    /**
     * autoPlayTrack is the row from the launch intent's "AutoPlayTrack" extra, read only on a
     * fresh start, with -1 meaning none; autoPlayPending asks for row 0 instead. Both are consumed
     * at most once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service. retainingInstance is set when a configuration change keeps the
     * instance and is cleared in onPause.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable selects the PlaylistManager path for loading and saving.
     * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
     * progressRunning records a refresh-progress request made before that menu item existed, so
     * onCreateOptionsMenu can replay it. All three are kept across recreation through the saved
     * bundle.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressRunning;
    /**
     * The list's playlist. On binding or after a load it may be replaced by the service's own
     * instance when both describe the same playlist, so the current index and state are then
     * shared with the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheMonitor;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * On connect, the service is taken from the binder and the UI is brought in line first. The
     * playlist hand-over and any pending auto-play come after that, because those steps may start
     * playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service behind a reference whose get() can give null, which is
            // why every use below checks audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this playlist, the elapsed time starts blinking
            // again so the paused state is visible after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink(Radio112767.this);
                }
            }

            // When the service already holds this playlist, the activity adopts the service's
            // instance and gives it to the adapter, so both sides share one current index. When
            // the service has no playlist or an empty one, the activity's playlist is handed over
            // instead. In both cases auto-play inside the service is switched off and player type
            // 3, the value every call in this class uses, is set.
            if (playlist != null && audioService != null) {
                Playlist playlistNow = audioService.getPlaylist();
                if (playlistNow != null && playlistNow.size() != 0) {
                    if (playlist.isSamePlaylist(playlistNow)) {
                        playlist = playlistNow;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistNow);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play never interrupts playback: it is allowed only when the service is
                // stopped, or when it is paused on a different playlist. Example: a service paused
                // on this same playlist gives false, so a pending request is dropped but still
                // cleared below.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit row from the launch intent wins over the plain request, which plays
                // row 0. Both flags are cleared whether or not playback started, so auto-play is
                // tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112767_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last value here. The download paths fall back to
            // starting AudioCacheService by intent only when that field is null.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. With blinkVisible
     * false, a tick hides the view and sets the flag, so the next tick shows it again: hidden,
     * shown, hidden and so on while the timer runs. Ticks do nothing while the view has not been
     * looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time visible, so a stop during the hidden phase never leaves
     * the time blank. Nothing is done while timeCurrentView is still null.
     */
    private static void resetBlink(Radio112767 activity) {
        if (activity != null && activity.blinker != null) {
            if (activity.timeCurrentView != null) {
                activity.blinker.stop();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blink that marks a paused state. It is called from the Paused branch of the state
     * receiver and from the connection and load paths that find the service already paused.
     */
    private static void startBlink(Radio112767 activity) {
        if (activity != null && activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * Used when playback stops. The seek bar is looked up lazily because onStop drops it, then it
     * is rewound to 0 and the time text set to "0:00".
     */
    private static void resetProgress(Radio112767 activity) {
        if (activity != null) {
            if (activity.seekBar == null) {
                activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
            }
            if (activity.seekBar != null) {
                activity.seekBar.setProgress(0);
            }
            activity.setCurrentTimeText("0:00");
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gives "radio_event" by lower-casing "Radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker shared by all instances, passing "material".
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
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order of precedence: the playlist's own shuffle mode, then the service's, then SEQUENTIAL
     * when neither exists. A null mode on an existing playlist is returned as it is. Example: no
     * playlist yet and a bound service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Preference file that holds PLAYLIST_MODE and REPEAT_MODE. getPreferences names its file
     * after the activity class, but this name is fixed, so the modes are kept apart from the list
     * position saved by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaeasylistening." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshPlaylistView scrolls back to.
     * -1, meaning no row is fully visible, becomes 0. With a playlist it also stores the player
     * state name and the current index. commit writes synchronously, so the values are on disk by
     * the time onPause or the refresh action returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", i);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Play hands the playlist to the service and sends the play action with the current index, or
     * 0 when there is no playlist. Pause and stop send the service's own actions and do nothing
     * while audioService is null. Previous and next go to the service only when it holds this
     * playlist; otherwise they just move the local index and redraw the rows. The shuffle
     * indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.indicator_shuffle:
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                // playlist or a null mode counts as OFF. Example: a tap while ALL_TRACKS is set
                // switches to OFF and shows the repeat_is_off text.
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                    }
                    return;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, and onContextItemSelected reads
     * both back. Group 6 is track info (only for a non-null item), 1 the ringtone (only on devices
     * with telephony), 2 the notification sound, 3 the alarm sound and 4 share, each behind its
     * enabled flag. An invalid position adds no entries at all.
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
    }

    /**
     * Static helper that sets the pending type and row back to -1. It is called after every grant,
     * denial, cancel or failed check.
     */
    private static void resetPermissionRequest(Radio112767 activity) {
        if (activity != null) {
            activity.permissionRequestCode = -1;
            activity.permissionTrackIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved listIndex (0 when none is saved). Pending auto-play is consumed with the same rule
     * as on binding: play when the service is stopped, or when it is paused on another playlist.
     * Example: autoPlayTrack 2 with a stopped service plays row 2 and resets autoPlayTrack to -1,
     * while a service paused on this playlist plays nothing but still clears the request. With no
     * service the request stays pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112767));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playlistsMatch) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!playlistsMatch) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load Radio112767_playlist.json. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist. Callers pass
     * 86400 * 1000 = 86,400,000 ms, one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.action.LOAD",
                null,
                this,
                Radio112767_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
                "Radio112767_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static setter before the save intent is
     * started, so it is in place when the intent is handled. Called from onStop and after each
     * load.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.action.SAVE",
                null,
                this,
                Radio112767_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
                "Radio112767_playlist.json");
        Radio112767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Finishes a track info lookup. The pending task and item are cleared first, so
     * onSaveInstanceState no longer records a lookup in progress. The dialog work is posted to the
     * handler created with the activity: the progress dialog 3 is removed, the fields are filled,
     * the scroll is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(Radio112767.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. A null result, or one that is the
     * very object ListenerStats.empty() returns, gives only the item title and an empty status
     * text. Otherwise the song title follows after two line separators, and the status text has
     * five lines: online or offline (a non-zero status means online), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so their
     * sections stay hidden, and the description comes from the item.
     */
    private static void applyTrackInfo(Radio112767 activity, AudioItem item, ListenerStats result) {
        String status;

        if (result == null || result == ListenerStats.empty()) {
            activity.trackInfoTitle =  item.title;
            status =  "";
        } else {
            final String nl = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                activity.trackInfoTitle =  item.title +  nl + nl + result.getSongTitle();
            } else {
                activity.trackInfoTitle =  item.title;
            }

            status =  (result.status != 0
                        ? activity.getString(R.string.metadata_status_online)
                        : activity.getString(R.string.metadata_status_offline)) + nl
                        + activity.getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners) + nl
                        + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                        + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                        + activity.getString(R.string.metadata_bitrate, result.bitrate);
        }
        activity.trackInfoShoutcast =  status;
        activity.trackInfoArtist =  "";
        activity.trackInfoAlbum =  "";
        activity.trackInfoYear =  "";
        activity.trackInfoDescription =  item.description;
    }

    /**
     * Content of dialog 2, filled by applyTrackInfo and saved and restored through the bundle so
     * the dialog's text survives recreation. trackInfoScrollY is the scroll offset of the
     * description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * trackInfoItem is non-null while a lookup is pending and is saved under "GettingTrackInfo";
     * trackInfoTask is the running lookup that the cancel paths stop. trackInfoView is the
     * inflated body of dialog 2, set in onCreateDialog. lastBadHtml is the location of the last
     * status page that failed; it is volatile because a lookup callback writes it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    /**
     * The item id carries the row and the group id the action, and an id of -1 goes straight to
     * the superclass. Any case that breaks out of the switch ends at the analytics calls below and
     * still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Sound actions first need the system write-settings permission. With it the
            // storage-permission step follows; without it the user is asked to open the settings
            // screen. A disabled action just breaks out of the switch.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                } else {
                    break;
                }
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                } else {
                    break;
                }
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                } else {
                    break;
                }
            // Shares the row's now-playing text as plain text, with the listening_to text for the
            // station name as the fallback when the row gives no text. A missing playlist or row
            // shows an error instead, and nothing is started.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            // Records the row and shows progress dialog 3; onPrepareDialog then starts the lookup
            // that ends in dialog 2. True is returned even when there is no playlist or row.
            case 6:
                if (playlist != null){
                    final AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the row with auto-play: a play intent wrapped in a PendingIntent is handed
            // to the cache service, to be fired once the file is ready. Live streams and rows that
            // cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Play intents for different rows differ only in their extras, which
                            // PendingIntent matching ignores, so each one gets a fresh request
                            // code from RequestCodes.next() to keep successive downloads apart.
                            // The play intent carries the row, player type 3, the playlist id, the
                            // manager's action prefix, the title when it is non-empty, and a
                            // PendingIntent that loads the playlist.
                            final int autoPlayRequest = RequestCodes.next();
                            final Playlist pl = playlist;
                            final String title = track.title;
                            Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID",
                                        pl.id);
                            }

                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112767_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio112767_PlaylistManager.createLoadIntent(
                                    this, "Radio112767_playlist.json");
                            PendingIntent playlistLoaded = PendingIntent.getService(
                                    this, RequestCodes.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoaded);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, autoPlayRequest, playIntent, 0);

                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent with the same location and auto-play
                            // PendingIntent starts AudioCacheService through the application
                            // context.
                            if (pendingIntent != null) {
                                Intent i;

                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true, pendingIntent);
                                } else {
                                    i = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI",
                                            track.uri);
                                    i.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    i.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(i);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Plain download with no auto-play, through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false. Rows that cannot be downloaded and live streams
            // are ignored but still count as handled.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            } else {
                                Intent i = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                                i.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the case breaks out
            // to the shared ending.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                    return true;
                }
                break;
            // Both ids just play the row.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current one. Other rows are ignored but still count as handled.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playlistsMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playlistsMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                }
                break;
            // Resets the row's saved progress to 0. For the current row of the service's playlist,
            // playback is stopped first and the rows are redrawn even without a cache service. For
            // any other row, the progress is reset and the rows redrawn only when a cache service
            // is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean needRefresh = false;

                    if (playlistsMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        needRefresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter =recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                }
                break;
            // Removes the row's cached file through the bound service, or through a DELETE intent
            // when audioCacheService is null.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        Intent i;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item2.uri);
                        } else {
                            i = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The share item is shown as an always-visible action with its icon, or removed. The refresh
     * item is kept only when needRefreshAction is set, and a refresh that started before the menu
     * existed (progressRunning) is replayed now that the item can be expanded. Without refresh the
     * cached item is cleared, so showing and hiding progress fall back to the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Storage-permission step. The type and row are stored first, because the rationale dialog and
     * the system prompt finish later. Without the permission, either the rationale is shown and OK
     * requests it, or it is requested at once, with the type as the request code. With the
     * permission, type 1, 2 or 3 maps to a RingtoneManager type and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this listener to both buttons, so which
                                // tells OK from cancel. Only OK requests the permission; anything
                                // else clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio112767.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        resetPermissionRequest(Radio112767.this);
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                resetPermissionRequest(Radio112767.this);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            resetPermissionRequest(Radio112767.this);
        }
    }

    /**
     * The request code is the sound type from setRingtoneWithPermission, and the row comes from
     * the stored permissionTrackIndex. An empty grantResults array, as when the request is
     * interrupted, sets nothing. Pending state is cleared after every code, including codes passed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        resetPermissionRequest(Radio112767.this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fetched first, because onStart registers the three receivers through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112767_activity_title);

        // The control bar is inflated from radio_controls into the stub, and NO_ID lets the
        // inflated view keep the id from its own layout. The stub is hidden if nothing was
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached and sends its clicks to onClick; a
        // missing button is skipped.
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

        // The recycler must be present in audio_main. The layout manager is kept so the scroll
        // position can be saved and restored.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate picks the default station id.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean restored = false;
        if (bundle != null) {
            // Restores dialog 2's state and the title. restored is true only when a lookup was in
            // progress, which also makes the later playlist load pass 0 instead of the one-day
            // age.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBadHtml = bundle.getString("LastBad7Html");

            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restored = true;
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

            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read only on a fresh start, so a recreation such as a rotation
            // does not play it again.
            if (bundle == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a launch from the notification
        // gives false, and any recreation gives false.
        autoPlayPending = (bundle == null && ! fromNotification);

        if (! Radio112767_PlaylistManager.isLoading(this)) {
            // we are not refreshing the playlist
            if (Playlist.isExpandable(this, R.array.Radio112767_track_types,
                    R.array.Radio112767_track_files)) {

                // When the manager is idle, an expandable playlist is loaded with a one-day
                // maximum age, or with 0 when dialog 2 was showing or a lookup was restored.
                playlistExpandable = true;
                needRefreshAction = true;
                loadPlaylist((! showingTrackInfo && ! restored) ? 86400 * 1000L : 0L);

            } else {
                // A fixed playlist is built here from the four resource arrays, with repeat OFF
                // and the current shuffle order, and is shown at once.
                playlistExpandable = false;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112767/radio_playlist_485542_504518_112767";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Radio112767_track_files,
                        R.array.Radio112767_track_titles,
                        R.array.Radio112767_track_descriptions,
                        R.array.Radio112767_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }

        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // recreation restored them from the bundle. Refresh progress is shown if the manager
            // is expanding.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112767_track_types,
                        R.array.Radio112767_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio112767_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the banner again when the base activity reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. goto_current_track only
     * shows the no_current_track toast. Repeat items apply only when there is a playlist, shuffle
     * items always; both are applied after the switch, with no toast. Anything not handled here
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            // Share text from the service is the listening_to text of its now-playing text, unless
            // that text is empty or equals no_track, followed by the location of a remote item
            // after a space. Example: text "Jazz" with remote location U gives the listening_to
            // text for "Jazz", a space, then U. Without a service track the playlist's current row
            // is used, and the station name is the last fallback.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        String location = item2.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += location;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(track);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                itemHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                itemHandled = true;
                break;
        }

        if (shuffleMode != null) {
            setPlaylistMode(shuffleMode, null);
            itemHandled = true;
        }

        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
            itemHandled = true;
        }

        if (itemHandled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause and clears the flag set for configuration changes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, listener stats and description is shown with its
     * heading and divider only when non-empty; otherwise all three views are hidden. The title
     * falls back to track_has_no_title. The views are touched only while showingTrackInfo is set
     * and the view has been inflated.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out. The
                        // offset is restored only here, so a dialog without a description opens at
                        // the top.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup every time it is prepared. Live streams query listener
            // stats unless their location matches lastBadHtml, in which case dialog 2 opens at
            // once with empty stats. Other items read track info from an asset or from a stream,
            // and that callback also ends with empty stats.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        trackInfoTask = new ListenerStatsTask(new ItemLoadCallback(this, item));
                        ((ListenerStatsTask)trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackLoadCallback callback = new TrackLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final String path = item.uri;
                            // Asset path: folder "F" with uri "a.mp3" opens "F/a.mp3", while a
                            // null or empty folder opens the uri alone. On IOException the pending
                            // state is cleared and dialog 2 is still shown, with a null result
                            // that applyTrackInfo treats like an empty one.
                            final String folder = playlist != null ? playlist.folder : null;
                            final String fileName =
                                    (folder != null && ! "".equals(folder)) ? folder + "/" + path : path;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new IoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item: the progress dialog is removed from a posted runnable.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Dialog 2 inflates audio_track_info and keeps the view for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                         }
                         )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                         }
                         )
                        .create();
                break;
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                String progressMessage = getString(R.string.getting_track_info);
                pd.setMessage(progressMessage);
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears the pending state and
                // removes dialog 3, so a later show builds it anew. With no task running it does
                // nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Acts only for expandable playlists. It refreshes ads, then expands again if the manager last
     * reported EXPANDED, or reloads with a one-day maximum age if it reported SAVED; any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio112767_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The keys must match those read in onCreate, including the "LastBad7Html" spelling. The
     * scroll offset is taken from the view only while dialog 2 is showing; otherwise no offset is
     * stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with player type 3 and BIND_AUTO_CREATE, and serviceStarting
     * stays set until onServiceConnected. Each receiver is registered only while its field is
     * null, and onStop sets the fields back to null, so repeated starts never register a receiver
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            f.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            f.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            f.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Has an effect only if audioService is still set from an earlier connection; otherwise
        // onServiceConnected does the same once binding completes.
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. After
     * that the cache sync is cancelled, the service unbound, the three receivers unregistered, the
     * cached title and seek bar dropped so they are looked up again, refresh progress hidden and
     * blinking stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Radio112767_PlaylistManager.isSavingOrExpanding(this)) {
                // Do not interrupt while processing
            } else {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping trackTitleView also makes the next updatePlaybackUi write the title again,
        // since it sets the title only while that field is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        resetBlink(this);

    }

    /**
     * A text swatch other than -1 becomes the control bar background. The toolbar swatch, which
     * may be -1, goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int textSwatch, int toolbarSwatch) {
        if (textSwatch != -1) {
            toolbarColor = textSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The same click listener serves OK and cancel, so callers switch on which; back or an outside
     * tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,onClickListener)
                .setNegativeButton(android.R.string.cancel,onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * 50 is the code used when requestWriteSettingsPermission opens the system settings screen.
     * The result code is ignored and the permission is checked again: if it is granted and a
     * request is pending, the storage step runs; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean hasAccess = canWriteSettings();
            if (hasAccess) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                resetPermissionRequest(Radio112767.this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state. It decides
     * whether previous and next go to the service and whether service broadcasts are accepted.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access is granted at runtime only from API 23 (M); below that it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean hasAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        }
        return hasAccess;
    }

    /**
     * Stores the pending type and row, then asks for confirmation. OK opens this package's
     * write-settings screen with request code 50 so onActivityResult can resume; cancel clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                resetPermissionRequest(Radio112767.this);
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        resetPermissionRequest(Radio112767.this);
                    }
                });
    }

    /**
     * Defaults to true when no TelephonyManager is available; it is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean telephonyFound = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            telephonyFound = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyFound;
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be the same
     * object, and stores it under PLAYLIST_MODE. Callers always pass a constant, so order is
     * non-null here. A null or empty message, as from the options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist playlistNow = audioService != null ? audioService.getPlaylist() : null;
        if (playlistNow != null) {
            playlistNow.shuffleMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the playlist gets it directly, and
     * REPEAT_MODE is stored. PlaylistManagerReceiver reads it back, defaulting to OFF, whenever a
     * playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With -1 the colour comes from the toolbar theme's text colour when the theme attribute is
     * set; otherwise themeColor keeps its previous value. The chosen colour tints the play, pause
     * and stop buttons and colours the title and elapsed time, and toolbarTextColor gets a
     * secondary colour derived from it.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = swatch;
            }
        } else {
            themeColor = swatch;
        }
        toolbarTextColor = themeColor;

        final int activityId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (activityId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, activityId), themeColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Worked example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A
     * web location is appended after a space. With no title only the location is used. The result
     * is wrapped in listening_to unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return  nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and, for ringtones only, telephony present; each failure shows its own toast.
     * Notification and alarm sounds can still be set on devices without telephony. The item, the
     * playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for toasts. Any other value throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while
     * trackTitleView is null, that is after onStop or playTrack dropped it, and a position of -1
     * shows "0:00". While playing, progressRunnable is scheduled one second ahead to keep the time
     * moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; example: playing true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick mode changes update a single toast instead
     * of queueing several.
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
     * False without a cache service or with an empty location; otherwise tells whether the path
     * the service reports for that location exists on disk.
     */
    private static boolean isCachedFile(Radio112767 activity, String location) {
        boolean isCached = false;
        if (activity != null) {
            if (activity.audioCacheService != null && location != null && location.length() > 0) {
                String cachedPath = activity.audioCacheService.getCachePath(location);
                File file = new File(cachedPath);
                if (file != null) {
                    isCached = file.exists();
                }
            }
        }
        return isCached;
    }

    /**
     * The view is looked up lazily, and the text is skipped when the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText keeps the last title even without a view. It is saved in the bundle and compared
     * with the no_track text by the state receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Runs once a second while the service is playing, posting itself again on the seek bar when
     * one is cached and otherwise on the time view, and stops as soon as the service is not
     * playing. A position of -1 shows "0:00" and is passed to the seek bar, which ProgressBar
     * clamps to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist index is set before the row is read from the adapter, and it stays changed even
     * when audioService is null and nothing starts. The playlist and flags are set on the service
     * directly, and the play intent carries only the index. trackTitleView is cleared so the next
     * updatePlaybackUi writes the new title; if the service is not bound, it is bound again with
     * the same intent and the UI updates on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. An empty playlist with the same path, source, shuffle order, repeat OFF and
     * owner as in onCreate is published first for the manager to fill. The result arrives as
     * PLAYLIST_EXPANDED, where progress is hidden again.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio112767_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112767/radio_playlist_485542_504518_112767";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Provide the empty playlist to the Playlist Manager
        Radio112767_PlaylistManager.setCurrentPlaylist(builder.build());
        // Specify what we want to expand in the playlist
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio112767_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio112767_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio112767_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio112767_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
                    "Radio112767_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Without a menu item yet, progressRunning remembers the request and onCreateOptionsMenu
     * replays it. With one, the item's action view is expanded and the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts; every broadcast is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                // Not playing this playlist, ignore broadcast
                return;
            }

            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact enum name, so a null or unknown state string throws.
                // After any of the four states the rows are redrawn.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink(Radio112767.this);
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink(Radio112767.this);
                        break;

                    // Stopped rewinds the time and the seek bar, shows play, stops blinking, and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress(Radio112767.this);
                        updatePlayPauseButtons(false);
                        resetBlink(Radio112767.this);
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button straight away and rewinds
                    // the progress, before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink(Radio112767.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track text. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already reads
                // no_track. Example: stopped with the title "Jazz" and incoming text "News" gives
                // an empty title.
                String title = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a null message leaves the title as it is.
                String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the manager's local broadcasts for this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistsMatch is worked out before playlist is replaced, so it compares against
                // the old playlist, and a service with no playlist counts as a match. Repeat comes
                // from REPEAT_MODE (default OFF), and shuffle from getPlaylistOrder, which still
                // reads the old playlist. The loaded playlist is then synced with the service,
                // shown, saved again and, on a match, handed to the service; blinking resumes if
                // the service is paused on it.
                boolean playlistsMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist savedPlaylist = Radio112767_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio112767.this, playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink(Radio112767.this);
                        }
                    }
                }
            } else if ("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load branch but without saving, since expandPlaylist already asks
                // the manager to save after expanding. Progress is hidden even when no playlist
                // came back.
                boolean playlistsMatch = (audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist savedPlaylist = Radio112767_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio112767.this, playlist);
                    refreshPlaylistView();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.ixlevan.usaeasylistening.Radio112767.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs action, and that action is hiding the refresh
                // progress. A missing status extra is ignored, while an unknown name makes valueOf
                // throw.
                String statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores the TrackInfo it receives and shows dialog 2 with empty stats, so rows that are not
     * live streams show only their title and description.
     */
    class TrackLoadCallback implements TrackInfoCallback {
        final Radio112767 activity;
        final AudioItem item;

        TrackLoadCallback(Radio112767 radioActivity, AudioItem audioItem) {
            this.activity = radioActivity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            final ListenerStats loadResult = ListenerStats.empty();
            activity.showTrackInfo(item, loadResult);
        }
    }

    /**
     * A null or empty result means the status page failed. Its location is remembered so isNewHtml
     * skips it next time, and the dialog still opens with an empty result.
     */
    class ItemLoadCallback implements ListenerStatsTask.LoadCallback {
        final Radio112767 activity;
        final AudioItem item;

        ItemLoadCallback(Radio112767 radioActivity, AudioItem item) {
            this.activity = radioActivity;
            this.item = item;
        }

        @Override
        public final void onLoaded(ListenerStats loadResult) {
            if (loadResult == null || loadResult == ListenerStats.empty()) {
                // Remember the failing status page so it is not queried again
                activity.lastBadHtml = item.uri;
                activity.showTrackInfo(item, ListenerStats.empty());
            } else {
                activity.showTrackInfo(item, loadResult);
            }
        }
    }

    /**
     * Used when dialog 3 is prepared with no pending item: it closes the progress dialog.
     */
    class NoTrackRunnable implements Runnable {
        final Radio112767 activity;

        NoTrackRunnable(Radio112767 radioActivity) {
            this.activity = radioActivity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * False for null or for the location that last failed, true otherwise. Example: after a
     * failure on U, info for U opens at once with empty stats while V is still queried; a later
     * failure on V replaces U, so U is queried again.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Posted after an asset cannot be opened; the null result shows only the title and
     * description.
     */
    class IoFailureRunnable implements Runnable {
        final Radio112767 activity;
        final AudioItem item;

        IoFailureRunnable(Radio112767 radioActivity, AudioItem audioItem) {
            this.activity = radioActivity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Aligns the service with a newly arrived playlist. If the service's playlist equals the
     * activity's playlist field, only the playback state is copied. A different playlist makes it
     * return without handing anything over. For the same playlist held in another instance, the
     * service's current index is kept when its row still matches the service's current item;
     * otherwise the item is searched for by identity and then by uri.
     */
    private static void syncPlaylist(Radio112767 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                int index;
                Playlist.prepare();
                if (currentPlaylist.equals((Object)activity.playlist)) {
                    // they are identical indeed
                } else if (! currentPlaylist.isSamePlaylist(playlist)) {
                    // do nothing
                    return;
                } else {
                    // Example: if the service is at index 3 and row 3 is the playing item, index 3
                    // is set on the new playlist. If row 3 is some other item and the playing item
                    // sits at 5 in the new playlist, index 5 is set. If the item is not found at
                    // all, the index is left alone.
                    index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            ! AudioItem.areSame(currentPlaylist.getItem(index),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist. The playlist is handed
                // over with player type 3 even when the service had none.
                playlist.playerState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Background pass that checks the cache entry of every row against the files on disk and
     * against the service's current playback. The activity field must be set before execute, since
     * it is used without a null check. The pass stops early when cancelled and reports whether
     * anything changed, and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112767 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean needSync = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                	boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(audioItem);
                            // An entry flagged as downloaded whose file is gone, or any such entry
                            // while caching is disabled, loses the flag. An entry in the
                            // DOWNLOADED state without the flag gets the flag when the file exists
                            // and falls back to NONE otherwise.
                            if (activity.audioCacheService.hasEntry(location)) {

                                CacheItem status = activity.audioCacheService.getCacheItem(location);
                                if (status.downloaded) {
                                    boolean fileExists = cachingEnabled ?
                                            isCachedFile(activity, status.fileName) : false;
                                    if (! fileExists) {
                                        needSync = true;
                                        activity.audioCacheService.setItemFlag(location, false);
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled ?
                                                isCachedFile(activity, status.fileName) : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    needSync = true;
                                }

                                // With auto-download on, QUEUED rows that can be downloaded and
                                // are not live streams start downloading. Rows marked PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                CacheItem.CacheState cacheState = status.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! isCurrentPlaylist || ! isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        needSync = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    needSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    needSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            if (activity.audioCacheService.hasEntry(location)) {
                                CacheItem status= activity.audioCacheService.getCacheItem(location);
                                if (status.downloaded) {
                                    boolean fileExists = cachingEnabled ?
                                            isCachedFile(activity, status.fileName) : false;
                                    if (! fileExists) {
                                        needSync = true;
                                        activity.audioCacheService.setItemFlag(location, false);
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled ?
                                            isCachedFile(activity, status.fileName) : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    needSync = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return (new Boolean(needSync));
        }

        @Override
        protected final void onPostExecute(Object param) {
            // A null result counts as no change, and a cancelled task does not redraw.
            boolean needSync = (param != null && ((Boolean) param).booleanValue());
            if (! isCancelled()) {
                if (needSync) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Clears the pending lookup task and item.
     */
    void resetTrackInfo()  { trackInfoTask = null; trackInfoItem = null; }
    /**
     * Puts the description scroll back at the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
