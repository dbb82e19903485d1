/*
 * Shows a radio station's track list in a RecyclerView and drives a bound AudioService to play,
 * pause, stop and step through it. Local broadcasts from that service update the title, the time
 * text, the buttons and the list rows. On create, the playlist is either built in place from
 * resource arrays or requested from the Radio112762_PlaylistManager service, which answers through
 * PlaylistManagerReceiver. The row context menu offers track info, sharing, cache actions and
 * setting a ringtone, notification or alarm sound behind settings and storage permission prompts.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so both follow the start/stop cycle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's row-click and
 * context-menu callback, so the list rows and the buttons share the same playTrack path and the
 * same playlist field.
 */
public class Radio112762 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private PlaylistLoader pendingTask;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate asks the manager to load a saved JSON playlist or builds the playlist
     * directly, and whether onStop saves it. It is kept across recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once,
     * either in onServiceConnected or in refreshList, to start track 0 when no explicit
     * AutoPlayTrack was given.
     */
    private boolean autoPlayPending;
    private boolean resumedFromRetain;
    private Radio112762.PlaylistManagerReceiver playlistReceiver;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is saved while that dialog
     * shows, restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
     * loaded.
     */
    int trackInfoScrollY;
    /**
     * Cached title view. playTrack and onStop set it back to null, and refreshPlaybackUi only
     * rewrites the now-playing text while it is null, so clearing it forces the next refresh to
     * show the new title.
     */
    private TextView trackTitleView;
    /**
     * These six strings hold the contents of track info dialog 2. loadTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so a showing dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value is saved as
     * the "GettingTrackInfo" parcelable and makes onCreate treat track info as still needed.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Running info task, either stats, asset or stream. It is cancelled and cleared when the
     * progress dialog is cancelled and in onDestroy, and loadTrackInfo clears it once a result
     * arrives.
     */
    TrackInfoTask infoLoader;
    /**
     * Uri of the last live stream whose stats request reported an error. isNewTitle compares
     * against it so a second info request for the same stream skips the stats fetch. It is kept in
     * instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultId, and the value
     * is passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification, 3 alarm), and
     * pendingRequestMode holds the playlist index of the chosen item. They carry the request
     * across the write-settings screen and the storage permission prompt. -1 in either field means
     * nothing is pending, and every path through those prompts resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestMode = -1;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title line survives
     * recreation, and the Stopped and now-playing handlers compare it against the no_track
     * placeholder.
     */
    private String statusText;
    /**
     * One Toast is reused so that rapid shuffle or repeat changes replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private static boolean trackInfoEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int toolbarTextColor = -536870913;
    private int toolbarFilterColor = -536870913;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * serviceBound becomes true in onServiceConnected and is cleared on disconnect and in onStop.
     * playTrack uses it to decide between refreshing the UI and binding.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the AudioService binding completes. It stores the service from the binder's
        // serviceRef, refreshes the playback UI, reconciles the activity's playlist with the
        // service's playlist, and then carries out any auto-play that was deferred because the
        // service was not yet available.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio112762.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio112762.this.serviceBound = true;
            Radio112762.this.refreshPlaybackUi();
            // When the service is already paused on this playlist, the time text starts blinking
            // straight away, matching what the Paused broadcast would have done had the activity
            // been listening.
            if(Radio112762.this.audioService != null && Radio112762.this.isPlayingPlaylist() && Radio112762.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio112762.this.blinker != null) {
                Radio112762.this.blinker.start();
            }

            if(Radio112762.this.playlist != null && Radio112762.this.audioService != null) {
                Playlist servicePlaylist = Radio112762.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same list, the
                // activity adopts the service's instance, so its current index and state are
                // shown, and hands it to the adapter. A different non-empty list is left
                // untouched. A null or empty service playlist is replaced with ours.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio112762.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio112762.this.playlist = servicePlaylist;
                        Radio112762.this.audioService.playerType = 3;
                        Radio112762.this.audioService.setAutoPlay(false);
                        AudioListAdapter track = (AudioListAdapter)Radio112762.this.recyclerView.getAdapter();
                        if(track != null) {
                            track.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio112762.this.audioService.setPlaylist(Radio112762.this.playlist);
                    Radio112762.this.audioService.playerType = 3;
                    Radio112762.this.audioService.setAutoPlay(false);
                }

                // Auto-play is allowed when the service is stopped, or when it is paused on some
                // other list. For example, a service stopped on any list gives true, paused on
                // this same list gives false, and playing anything gives false.
                boolean canAutoPlay = Radio112762.this.audioService.isStopped() || Radio112762.this.audioService.isPaused() && !Radio112762.this.playlist.isSamePlaylist(Radio112762.this.audioService.getPlaylist());
                // An explicit AutoPlayTrack index takes priority over the plain pending flag,
                // which plays track 0. Both flags are cleared even when canAutoPlay is false, so
                // auto-play is attempted at most once per launch.
                if(Radio112762.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Radio112762.this.playTrack(Radio112762.this.autoPlayTrack);
                    }
                    Radio112762.this.autoPlayTrack = -1;
                    Radio112762.this.autoPlayPending = false;
                } else if(Radio112762.this.autoPlayPending) {
                    if(canAutoPlay) {
                        Radio112762.this.playTrack(0);
                    }
                    Radio112762.this.autoPlayPending = false;
                }

            }
        }

        // Only the bound flag is cleared here. The audioService reference is left as it was, and
        // onDestroy is where it is set to null.
        public final void onServiceDisconnected(ComponentName name) {
            Radio112762.this.serviceBound = false;
        }
    };
    private LocalBroadcastManager broadcastManager;
    /**
     * Set before bindService is called so that a second onStart, or playTrack, does not bind again
     * while the connection callback is still outstanding. onStop unbinds when either this flag or
     * serviceBound is set.
     */
    private boolean bindRequested = false;
    private Radio112762.AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected. With the values given here, only share appears
     * by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private Radio112762.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Records that refresh progress should be shown but the refresh menu item did not exist yet.
     * onCreateOptionsMenu expands the item once it is created, and the flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept at all. It is set when the playlist is expandable and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Visibility phase for the blinking time text. Each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity. Dialog removal and loadTrackInfo's UI work go through it so they run after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ParentChecker titleHelper = new AndromoActivity.ParentChecker();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True while track info dialog 2 should be visible. Both OK and cancel clear it, and it is
     * saved so the dialog can be restored.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task. onStop cancels it and clears the field.
     */
    private Radio112762.CacheSyncTask infoTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding completes. It stores the service from the binder and
        // then calls switchToFile with "audio_cache.dat" before calling mergeAndDelete with
        // "Radio112762_cache.dat", in that order.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio112762.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio112762.this.cacheBound = true;
            Radio112762.this.cacheService.switchToFile("audio_cache.dat");
            Radio112762.this.cacheService.mergeAndDelete("Radio112762_cache.dat");
        }

        // Clearing pendingTask together with the flag leaves no task reference tied to the lost
        // connection.
        public final void onServiceDisconnected(ComponentName name) {
            Radio112762.this.cacheBound = false;
            Radio112762.this.pendingTask = null;
        }
    };

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar and the shuffle and repeat indicators. Transport actions go to the
     * service as intents through startService, using the action names the service instance
     * supplies, so they reach the same service the activity is bound to. A null view is ignored.
     */
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The activity's playlist is handed to the service before the play intent is
                    // sent, so the TRACK_INDEX extra indexes into this list. With no playlist the
                    // index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Prev and next only reach the service when it is playing this playlist. Otherwise
                // the playlist cursor moves locally and the list is redrawn without starting
                // playback. With no playlist at all, an error toast is shown.
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads getDefaultPlaylistMode, which prefers the saved preference over
                // the playlist's own field. For example, with "SEQUENTIAL" stored, a press
                // switches to SHUFFLE and shows the shuffle-on toast.
                if(this.getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the cycle starts from repeatModeDefault, which is OFF, so the first press
                // selects ONE_TRACK.
                switch(this.playlist != null ? this.playlist.repeatMode : this.repeatModeDefault()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each context-menu item carries the row position as its item id and the action as its group
     * id, both set when the menu is built. Group 6 opens track info. Groups 1 to 4 and 11 to 19
     * are handled in the switch, and any other group goes to the superclass. An item id of -1 is
     * passed straight to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent serviceIntent = null;
                switch(groupId) {
                    case 1:
                        // The ringtone, notification and alarm entries first check write-settings
                        // access. If granted, the storage permission step runs next. If not, the
                        // system settings screen is requested first, and onActivityResult resumes
                        // the flow with the stored kind and index.
                        if(this.ringtoneEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if(this.shareEnabled) {
                            if(this.playlist != null) {
                                AudioItem itemToShare = this.playlist.getItem(itemId);
                                if(itemToShare != null) {
                                    String shareText = this.describeItem(itemToShare);
                                    // describeItem returns "" for an item with neither title nor
                                    // uri. The share text then falls back to the listening_to
                                    // string filled with the station name.
                                    if(shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.accentColor)});
                                    }

                                    serviceIntent = new Intent("android.intent.action.SEND");
                                    serviceIntent.setType("text/plain");
                                    serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(serviceIntent != null) {
                                this.startActivity(serviceIntent);
                            }
                        }
                        break;
                    // Download-then-play. A PLAY intent for AudioService, carrying the track
                    // index, playlist id, manager action prefix, optional title and a
                    // PendingIntent that reloads "Radio112762_playlist.json", is wrapped in a
                    // PendingIntent and given to the cache service to fire after the download.
                    // Live streams and items that are not downloadable are skipped.
                    case 11:
                        if(this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(itemId);
                            if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                // The two PendingIntents get separate codes from
                                // RequestCodes.next(). Android matches PendingIntents by intent
                                // and request code, so distinct codes keep one from being reused
                                // in place of the other.
                                int requestCode1 = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item2.title;
                                Intent autoPlayIntent1 = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
                                autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                                if(currentPlaylist != null) {
                                    autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112762_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                                }

                                Intent loadIntent1 = Radio112762_PlaylistManager.createLoadIntent(this, "Radio112762_playlist.json");
                                autoPlayIntent1.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent1, 0));
                                PendingIntent autoPlayDownloadIntent1 = PendingIntent.getService(this, requestCode1, autoPlayIntent1, 0);
                                // If no PendingIntent could be created, an error toast is shown
                                // and the event is still reported as handled.
                                if(autoPlayDownloadIntent1 == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent with the same uri and auto-play extras is sent
                                // to AudioCacheService, which starts the service if it is not
                                // running.
                                if(this.cacheService != null) {
                                    this.cacheService.download(item2.uri, false, true, autoPlayDownloadIntent1);
                                } else {
                                    Intent downloadIntent1 = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent1.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                                    downloadIntent1.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    downloadIntent1.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoPlayDownloadIntent1);
                                    this.startService(downloadIntent1);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    // Plain download with no auto-play. It uses the same bound-or-intent choice as
                    // the download-then-play case, and the AUTOPLAY extra is false.
                    case 12:
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(itemId);
                            if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.downloadFile(item1.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. Without it the selection does
                        // nothing.
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem cancelItem = this.playlist.getItem(itemId);
                            if(cancelItem != null) {
                                this.cacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                        break;
                    // Both groups play the chosen row through playTrack, the same path as a plain
                    // row click.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track. Selecting another row leaves playback
                        // alone.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                        break;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                        break;
                    case 18:
                        // Resets saved progress to 0. If the row is the service's current track,
                        // playback is stopped first. For any other row the reset needs the bound
                        // cache service. The list is redrawn only when something changed.
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if(this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Cache deletion follows the same bound-or-intent pattern as downloads,
                        // sending a DELETE intent when the cache service is not bound.
                        if(this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(itemId);
                            if(deleteItem != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.deleteFromCache(deleteItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", deleteItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if(this.playlist != null) {
                // Track info
                AudioItem infoItem = this.playlist.getItem(itemId);
                // The item is stored before showDialog(3). The progress dialog's onPrepareDialog
                // reads pendingItem to start the right fetch, so the order matters.
                if(infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }

            // Every recognised group reports the event as handled, even when its feature flag is
            // off and nothing happened.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Lower-cases the literal "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. For title "Song", album "A" and year "1999", the result
     * is "Song (A, 1999)". A remote item has " " and its uri appended. With no title, the uri
     * alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts in brackets follow album, artist, year order, and missing parts are
                // skipped. For example, title "Song" with artist "B" and year "1999" but no album
                // gives "Song (B, 1999)", and title alone gives "Song".
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For a remote item the uri follows after a space, for example "Song" with uri u
                // gives "Song u". A local item keeps only the title text.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    result = title + item.uri;
                } else {
                    result = title;
                }
            } else {
                // Without a title the uri is used alone, and nothing is appended a second time. A
                // null or empty uri leaves the result empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return result.length() > 0 ? this.getString(R.string.listening_to, new Object[]{result}) : "";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio112762_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return titleHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return, if access is now granted and a kind and index are still pending, the storage
     * permission step continues. If access is still missing, the pending pair is dropped. All
     * results are also passed to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(!this.canWriteSettings()) {
                    this.pendingRequestCode = -1;
                    this.pendingRequestMode = -1;
                } else if(this.pendingRequestCode != -1 && this.pendingRequestMode != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestMode);
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls, the list and restored state, then obtains the playlist in one of three
     * ways: a load request to the playlist manager, a direct build from resource arrays, or
     * waiting for a load or expansion the manager is already running.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio112762_activity_title);
        // The music_controls stub is filled with radio_controls. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with its own id, and the stub is hidden (8 is View.GONE) if
        // inflation returns nothing.
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if(v == null) {
                vs.setVisibility(8);
            }
        }

        // Buttons are looked up only if not already cached. A layout without one of them is
        // tolerated, and the same lazy lookup is repeated in updatePlayPauseButtons.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultId(this);
        }

        boolean needTrackInfo = false;
        // Restoring state. needTrackInfo becomes true if the info dialog was showing or a fetch
        // was in progress, which changes the max age used for the playlist load below.
        if(savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                needTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written back to the title view at once, so the title line
            // shows before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh launch. For example, a rotation, which has saved
        // state, or a launch from the notification gives false.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is requested from the saved JSON file.
        // The max age is 86400000 ms, which is 24 hours, normally, and 0 when the info dialog was
        // showing or a fetch was pending.
        if(!Radio112762_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112762_track_types, R.array.Radio112762_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                long refreshInterval = !this.showingTrackInfo && !needTrackInfo ? 86400000L : 0L;
                this.requestPlaylistLoad(refreshInterval);
            } else {
                // A playlist that needs no expansion is built synchronously from the files,
                // titles, descriptions and types arrays, with shuffle taken from preferences and
                // repeat OFF, and the list is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio112762/radio_playlist_485542_504518_112762";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio112762_track_files, R.array.Radio112762_track_titles, R.array.Radio112762_track_descriptions, R.array.Radio112762_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getDefaultPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy, so the playlist will arrive through
            // PlaylistManagerReceiver. The flags are recomputed only on a fresh start, because
            // restored values already exist otherwise. Refresh progress shows only while the
            // manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112762_track_types, R.array.Radio112762_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Radio112762_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // The display rotation is read once at creation and stored.
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme, because the
        // swatch color is not known yet.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details. Its inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it, and both OK and cancel clear showingTrackInfo so it is not restored later.
     * Dialog 3 is an indeterminate progress dialog shown while info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio112762.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio112762.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and calls
                        // removeDialog, so the next showDialog(3) builds a new dialog and runs
                        // onPrepareDialog again. Nothing is done if no loader is running.
                        if(Radio112762.this.infoLoader != null) {
                            Radio112762.this.infoLoader.cancel(true);
                            Radio112762.this.infoLoader = null;
                            Radio112762.this.pendingItem = null;
                            Radio112762.this.removeDialog(3);
                        }

                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removed when
     * disabled. The refresh item is kept only when needRefresh is set, and a progress request
     * recorded earlier through refreshInProgress is applied now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same content layout used by onCreate when the superclass
        // reports a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        // The info task is cancelled, and the item and service references are dropped before the
        // activity goes away.
        if(this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh first saves the list position and playback state to
     * preferences and then starts an expansion. The repeat items act only when a playlist exists.
     * The shuffle items change the mode but leave handled false, so the superclass also receives
     * them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the uri of a remote current item. With no track in the
                // service it describes the playlist's current item, and with neither it falls back
                // to the station name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.accentColor)});
                }

                Intent intent1 = new Intent("android.intent.action.SEND");
                intent1.setType("text/plain");
                intent1.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent1);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }

                handled = true;
        }

        return !handled?super.onOptionsItemSelected(item):true;
    }

    /**
     * Fills dialogs just before they appear. For dialog 2 each section (artist, album, year,
     * stream stats, description) shows its heading, divider and text only when the value is
     * non-empty, and hides all three otherwise. For dialog 3 it starts the fetch that will later
     * replace the progress dialog with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description branch restores the scroll offset. The scrollTo is
                        // posted so it runs after the dialog is laid out, when the ScrollView has
                        // a height to scroll within.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112762.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams get listener stats unless the same uri failed last time, in which
                // case loadTrackInfo runs at once with empty stats. Non-live items use
                // AssetInfoTask for bundled assets and StreamInfoTask otherwise.
                if(item.type.isLiveStream()) {
                    if(this.isNewTitle(item.uri)) {
                        this.pendingItem = item;
                        ListenerStatsTask.LoadCallback statsListener = new ListenerStatsTask.LoadCallback() {
                            public void onLoaded(ListenerStats stats) {
                                Radio112762.this.loadTrackInfo(item, stats);
                            }

                            // Only the failing uri is recorded here, so the next info request for
                            // the same stream takes the empty-stats path without fetching.
                            public void onError(String url, int errorCode) {
                                Radio112762.this.lastBadHtml = item.uri;
                            }
                        };
                        ListenerStatsTask statsTask = new ListenerStatsTask(statsListener);
                        this.infoLoader = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.loadTrackInfo(item, ListenerStats.empty());
                    return;
                }

                this.pendingItem = item;
                // Whatever TrackInfo the task delivers, loadTrackInfo receives empty stats, so the
                // dialog shows the item's own title and description.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    public void onTrackInfo(TrackInfo info) {
                        final ListenerStats stats = ListenerStats.empty();
                        Radio112762.this.loadTrackInfo(item, stats);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.infoLoader = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined with the item uri. For
                        // example, folder "f" and uri "a.mp3" give "f/a.mp3", while a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoLoader = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Radio112762.this.loadTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                this.infoLoader = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, for example after a restore that saved none, the progress
            // dialog is removed in a posted call rather than while it is still being prepared.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Radio112762.this.removeDialog(3);
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind passed to requestPermissions (1, 2 or 3) and is mapped
     * to the RingtoneManager type. A grant (result 0) applies the sound to the stored item index.
     * The pending pair is cleared afterwards on every path, including codes handed to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestMode = -1;
    }

    /**
     * Only expandable playlists are revisited on restart. A manager status of EXPANDED triggers a
     * fresh expansion, SAVED triggers a load with a 24-hour max age, and any other status does
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112762_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change before the
        // superclass builds the retained object.
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows. Otherwise no
        // offset is written and a restore falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Runs on each start. It reads the player type preference, binds AudioService with a START
     * intent (flag 1 is BIND_AUTO_CREATE) unless bound or already requested, registers three local
     * receivers, and refreshes the playback UI. Receivers are created only when null, and onStop
     * nulls them, so each start registers them once.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            // The service broadcasts listed here are the ones AudioServiceReceiver handles. It
            // acts on them only while the service plays this playlist.
            IntentFilter playlistFilter3 = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            playlistFilter3.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter3.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            playlistFilter3.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            playlistFilter3.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            playlistFilter3.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio112762.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, playlistFilter3);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter playlistFilter2 = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            playlistFilter2.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            playlistFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio112762.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, playlistFilter2);
            }
        }

        if(this.playlistReceiver == null) {
            // These manager broadcasts report load, save, expand and error results for this
            // screen's playlist. PLAYLIST_SAVED is registered, but the receiver takes no action
            // for it.
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio112762.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, stops the blink with the time text left visible, and unregisters
     * all three receivers. The cached title and seek bar views are dropped so later refreshes look
     * them up again, and refresh progress is hidden.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio112762_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        this.blinker.stop();
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged. The text color is still
        // applied, and -1 there means the theme color is used instead.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A text color of -1 means the color is derived from the toolbar_theme attribute, and the
     * previous value is kept if that attribute is unset. The filter color is the theme's secondary
     * color for that text color, or the text color itself. The play, pause and stop icons and both
     * texts are tinted with the text color.
     */
    private void applyToolbarColor(int textColor) {
        if(textColor != -1) {
            this.toolbarTextColor = textColor;
        } else {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        this.toolbarFilterColor = this.toolbarTextColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.toolbarFilterColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.toolbarTextColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.toolbarTextColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same click listener serves the OK and Cancel buttons. The callers tell them apart by
        // which, where -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise any phone type other than
     * 0 (PHONE_TYPE_NONE) counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Before API 23, write-settings access is granted at install, so it is reported as available.
     * From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Stores the kind and index, then explains the need. OK opens the system write-settings screen
     * for this package with request code 50, and the flow continues in onActivityResult. Cancel,
     * dismissal or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestMode = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio112762.this.pendingRequestCode = -1;
                        Radio112762.this.pendingRequestMode = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        Radio112762.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio112762.this.pendingRequestCode = -1;
                        Radio112762.this.pendingRequestMode = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio112762.this.pendingRequestCode = -1;
                Radio112762.this.pendingRequestMode = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE, a rationale dialog or a
     * direct request follows, both using the ringtone kind as request code so
     * onRequestPermissionsResult can map the answer back. With the permission already granted, the
     * sound is applied at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestMode = itemIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Radio112762.this.pendingRequestCode = -1;
                                Radio112762.this.pendingRequestMode = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio112762.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio112762.this.pendingRequestCode);
                                break;
                            default:
                                Radio112762.this.pendingRequestCode = -1;
                                Radio112762.this.pendingRequestMode = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio112762.this.pendingRequestCode = -1;
                        Radio112762.this.pendingRequestMode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestMode = -1;
        }

    }

    /**
     * Requires external storage in the "mounted" state, a playlist and a valid index. Live streams
     * are refused, and so is the ringtone type on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and replies through
     * the SetRingtoneReceiver broadcasts.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String ext = Environment.getExternalStorageState();
        if("mounted".equals(ext)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns a RingtoneManager type into a display name for error toasts: 1 is TYPE_RINGTONE, 2 is
     * TYPE_NOTIFICATION and 4 is TYPE_ALARM. Values not listed throw IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    private boolean isNewTitle(String html) {
        // True for any non-null uri other than the last one whose stats request failed. A null uri
        // gives false.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service maps it to.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && (new File(this.cacheService.getCachePath(fileName))).exists();
    }

    // Hands the playlist to the service, keeping its current track when it already plays the same list
    private void applyPlaylistToPlayer(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // With a different instance of the same list in the service, the current track is
                // carried over. The service's own index is kept if its item matches the service's
                // current item. Otherwise the current item is searched by identity and then by
                // uri. For example, if the service plays item X at index 4 and X sits at index 2
                // in the new list, the new list's index becomes 2. A non-null service playlist
                // that is a different list makes the method return without handing over the new
                // one.
                Playlist.prepare();
                if(!servicePlaylist.equals((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied into the new playlist before the handoff, so rows
                // drawn from it show the live state. A null service playlist skips this and the
                // handoff happens directly.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is available and holds the same list as this activity,
        // compared with isSamePlaylist. Most UI updates and all service broadcasts are filtered
        // through this check.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows and play hides only when playing is requested and the service plays this
        // playlist. In every other case play is shown and pause hidden.
        boolean playingPlaylist = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * If the refresh item exists, its action view is expanded to show progress. If the menu has
     * not been built yet, the request is kept in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }

    }

    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a track loaded, the title is
     * rewritten only when the title view is not cached, the time text shows the position or "0:00"
     * for -1, and while playing progressUpdater is scheduled 1000 ms later on the time view.
     * Without a track the time text is "0:00".
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            String text;
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    text = this.audioService.getNowPlayingText();
                    this.setTrackTitle(text);
                }

                int position = this.audioService.getPosition();
                text = position != -1?TimeFormatter.format(position):"0:00";
                this.setTimeText(text);
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    Runnable ticker = this.progressUpdater;
                    int delay = 1000;
                    this.timeCurrentView.postDelayed(ticker, (long)delay);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view can be found, so it is still saved in
        // instance state.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Moves the playlist cursor, then needs both an adapter item at that index and a service. The
     * playlist is handed over with auto-play off and a PLAY intent with the index is sent. If the
     * service is not yet bound, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(trackItem != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", trackIndex);
                this.startService(serviceIntent);
                this.trackTitleView = null;
                if(this.serviceBound) {
                    this.refreshPlaybackUi();
                } else {
                    this.bindRequested = true;
                    this.bindService(serviceIntent, this.playerConnection, 1);
                }

            }
        }
    }

    private void requestPlaylistLoad(long maxAgeMsecs) {
        // Asks the manager service to load "Radio112762_playlist.json", passing the max age in
        // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.LOAD", (Uri)null, this, Radio112762_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112762_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio112762_PlaylistManager.class);
        // An empty template playlist with path, modes and owner class is published through the
        // manager's static setCurrentPlaylist before the intent is sent. The intent carries only
        // the resource array ids, the file name and save-after-expanding. Refresh progress stays
        // visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio112762/radio_playlist_485542_504518_112762";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getDefaultPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio112762_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112762_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112762_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112762_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112762_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112762_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then stores its
     * name under "PLAYLIST_MODE". commit writes synchronously, so getDefaultPlaylistMode reads the
     * new value at once. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Preference first, then the playlist's mode, then the service's, then SEQUENTIAL.
     * Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the stored name does not
     * match a constant.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored "REPEAT_MODE" name is read back by PlaylistManagerReceiver and applied to every
     * playlist it loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private void showToast(String text) {
        // Null or empty text is ignored, and the shared toast is created on first use.
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * The loader and pending item are cleared at once, while the UI work is posted to the handler.
     * There the progress dialog is removed, the fields for dialog 2 are filled, and the dialog is
     * shown. Artist, album and year are set to empty, so those sections stay hidden.
     */
    void loadTrackInfo(final AudioItem item, final ListenerStats result) {
        this.infoLoader = null;
        this.pendingItem = null;
        if(this.handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Radio112762.this.removeDialog(3);
                    String shoutcastTitle;
                    // Stats count as present only when non-null and not the very object
                    // ListenerStats.empty() returns. For example, item "Jazz" with song "Tune"
                    // gives a title of "Jazz", two line separators and "Tune", followed by status,
                    // listeners, peak, max and bitrate lines.
                    if(result != null && result != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0) {
                            Radio112762.this.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            Radio112762.this.trackInfoTitle = item.title;
                        }

                        shoutcastTitle = Radio112762.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Radio112762.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + nl + Radio112762.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + nl + Radio112762.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + nl + Radio112762.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Radio112762.this.trackInfoTitle = item.title;
                        shoutcastTitle = "";
                    }

                    Radio112762.this.trackInfoShoutcast = shoutcastTitle;
                    Radio112762.this.trackInfoArtist = "";
                    Radio112762.this.trackInfoAlbum = "";
                    Radio112762.this.trackInfoYear = "";
                    Radio112762.this.trackInfoDescription = item.description;
                    Radio112762.this.trackInfoScrollY = 0;
                    Radio112762.this.showingTrackInfo = true;
                    Radio112762.this.showDialog(2);
                    Radio112762.this.isNewTitle(item.uri);
                }
            });
        }

    }

    private void savePlaylist() {
        // The playlist reaches the manager through the static setCurrentPlaylist, and the SAVE
        // intent carries only the file name.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.action.SAVE", (Uri)null, this, Radio112762_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112762_playlist.json");
        Radio112762_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, and restores the scroll
     * position saved by savePlaybackState under "listIndex" (0 if never saved). It then applies
     * the same one-time auto-play rule as onServiceConnected. Without a service that step is left
     * to onServiceConnected.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                AudioListAdapter current = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112762);
                this.recyclerView.setAdapter(current);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean playPlaylist;
                if(this.autoPlayTrack >= 0) {
                    playPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no explicit track and no pending auto-play the method returns here, so
                    // autoPlayPending stays false and nothing starts.
                    if(!this.autoPlayPending) {
                        return;
                    }

                    playPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    private void savePlaybackState() {
        // -1 from findFirstCompletelyVisibleItemPosition, for example with no fully visible row,
        // is stored as 0. The player state name and current index are stored only when a playlist
        // exists.
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Each tick flips the time text between visible and invisible, producing a blink while paused.
     * The Paused handlers start it, other states stop it and leave the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(Radio112762.this.timeCurrentView != null) {
                if(Radio112762.this.blinkVisible) {
                    Radio112762.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio112762.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio112762.this.blinkVisible = !Radio112762.this.blinkVisible;
            }

        }
    });
    /**
     * Reposts itself every 1000 ms while the service reports playing, on the seek bar when one is
     * cached and on the time view otherwise. Both the seek bar and the time text follow the
     * service position, and -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Radio112762.this.audioService != null) {
                if(Radio112762.this.seekBar != null) {
                    int position = Radio112762.this.audioService.getPosition();
                    if(position != -1) {
                        Radio112762.this.seekBar.setProgress(position);
                        Radio112762.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio112762.this.seekBar.setProgress(position);
                        Radio112762.this.setTimeText("0:00");
                    }

                    if(Radio112762.this.audioService.isPlaying()) {
                        Radio112762.this.seekBar.postDelayed(Radio112762.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio112762.this.audioService.getPosition();
                    if(position != -1) {
                        Radio112762.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio112762.this.setTimeText("0:00");
                    }

                    if(Radio112762.this.audioService.isPlaying()) {
                        Radio112762.this.timeCurrentView.postDelayed(Radio112762.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    private void setTimeText(String value) {
        // The time view is looked up lazily and cached. A layout without it leaves the call
        // without effect.
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(value);
        }

    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored. Any other index goes through playTrack.
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of cache entries for each playlist item against files on disk and
     * the live player. The `activity` field supplies the playlist and both services. The boolean
     * result says whether any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
        Radio112762 activity;

        protected final Boolean doInBackground(Boolean... params) {
            Playlist playlist = this.activity.playlist;
            boolean itemUpdated = false;
            if(playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean preCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A downloaded flag is cleared when caching is off or the file is
                            // missing. An unflagged DOWNLOADED entry is flagged again if its file
                            // exists, or reset to NONE. QUEUED entries start downloading when
                            // pre-caching is on, and PLAYING or STREAMING entries that are not the
                            // current track become STOPPED.
                            if(this.activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        itemUpdated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(preCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemUpdated = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged through the continue.
                            if(playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(uri, playState);
                                itemUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag and DOWNLOADED state are
                    // reconciled. Playing states are left as they are.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemUpdated = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(itemUpdated);
        }

        protected final void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged cache causes no redraw.
            if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service plays this playlist. State changes update the
     * title, buttons, blink and time text, then redraw the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio112762.this.isPlayingPlaylist()) {
                return;
            }

            if("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the time to "0:00"
                    // before playback begins.
                    case Preparing:
                        if(Radio112762.this.audioService != null) {
                            Radio112762.this.setTrackTitle(Radio112762.this.audioService.getNowPlayingText());
                        }

                        Radio112762.this.updatePlayPauseButtons(true);
                        if(Radio112762.this.blinker != null && Radio112762.this.timeCurrentView != null) {
                            Radio112762.this.blinker.stop();
                            Radio112762.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio112762.this.seekBar != null) {
                            Radio112762.this.seekBar.setProgress(0);
                        }

                        Radio112762.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if(Radio112762.this.seekBar == null) {
                            Radio112762.this.seekBar = (SeekBar)Radio112762.this.findViewById(R.id.seekbar);
                        }

                        if(Radio112762.this.seekBar != null) {
                            Radio112762.this.seekBar.setProgress(0);
                        }

                        Radio112762.this.setTimeText("0:00");
                        Radio112762.this.updatePlayPauseButtons(false);
                        if(Radio112762.this.blinker != null && Radio112762.this.timeCurrentView != null) {
                            Radio112762.this.blinker.stop();
                            Radio112762.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if(Radio112762.this.statusText != null && !Radio112762.this.statusText.equals(Radio112762.this.getString(R.string.no_track))) {
                            Radio112762.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio112762.this.refreshPlaybackUi();
                        Radio112762.this.updatePlayPauseButtons(true);
                        if(Radio112762.this.blinker != null && Radio112762.this.timeCurrentView != null) {
                            Radio112762.this.blinker.stop();
                            Radio112762.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio112762.this.updatePlayPauseButtons(false);
                        if(Radio112762.this.blinker != null) {
                            Radio112762.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                android.support.v7.widget.RecyclerView.Adapter listAdapter = Radio112762.this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio112762.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    Radio112762.this.seekBar.setProgress(position);
                    Radio112762.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    Radio112762.this.setTimeText(TimeFormatter.format(position));
                }
            } else if("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A non-empty text
                // arriving while the service is stopped is blanked, unless the current title is
                // the placeholder.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio112762.this.audioService != null && Radio112762.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio112762.this.statusText != null && !Radio112762.this.statusText.equals(Radio112762.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio112762.this.getString(R.string.no_track);
                }

                Radio112762.this.setTrackTitle(nowPlaying);
            } else if(!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action) && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio112762.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoStart;
            Playlist loadedPlaylist;
            if("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before the playlist field is replaced, so it compares the
                // service's list with the previous playlist. It is true when the service has no
                // list or the same one.
                autoStart = Radio112762.this.audioService != null && (Radio112762.this.audioService.getPlaylist() == null || Radio112762.this.audioService.getPlaylist().isSamePlaylist(Radio112762.this.playlist));
                Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.valueOf(Radio112762.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode1 = Radio112762.this.getDefaultPlaylistMode();
                loadedPlaylist = Radio112762_PlaylistManager.getCurrentPlaylist();
                // A freshly loaded playlist gets the stored repeat mode and the preferred shuffle
                // mode, is reconciled with the player, shown, saved again, and optionally handed
                // to the service. If the service is paused on it, the blink resumes.
                if(loadedPlaylist != null) {
                    Radio112762.this.playlist = loadedPlaylist;
                    Radio112762.this.playlist.repeatMode = repeatMode1;
                    Radio112762.this.playlist.shuffleMode = shuffleMode1;
                    Radio112762.this.applyPlaylistToPlayer(Radio112762.this.playlist);
                    Radio112762.this.refreshList();
                    Radio112762.this.savePlaylist();
                    if(autoStart) {
                        Radio112762.this.audioService.setPlaylist(Radio112762.this.playlist);
                        Radio112762.this.audioService.playerType = 3;
                    }
                    Radio112762.this.refreshPlaybackUi();

                    if(Radio112762.this.audioService != null && Radio112762.this.isPlayingPlaylist() && Radio112762.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio112762.this.blinker != null) {
                        Radio112762.this.blinker.start();
                    }
                }
            } else if("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources. That
                // expansion saves its result and shows refresh progress meanwhile.
                Radio112762.this.expandPlaylist();
            } else if("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as a load, without the save or blink step. Refresh progress is
                // hidden even when the manager returned no playlist.
                autoStart = Radio112762.this.audioService != null && (Radio112762.this.audioService.getPlaylist() == null || Radio112762.this.audioService.getPlaylist().isSamePlaylist(Radio112762.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio112762.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio112762.this.getDefaultPlaylistMode();
                loadedPlaylist = Radio112762_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio112762.this.playlist = loadedPlaylist;
                    Radio112762.this.playlist.repeatMode = repeatMode;
                    Radio112762.this.playlist.shuffleMode = shuffleMode;
                    Radio112762.this.applyPlaylistToPlayer(Radio112762.this.playlist);
                    Radio112762.this.refreshList();
                    if(autoStart) {
                        Radio112762.this.audioService.setPlaylist(Radio112762.this.playlist);
                        Radio112762.this.audioService.playerType = 3;
                    }
                }

                Radio112762.this.hideRefreshItem();
            } else if("com.ixlevan.usaeasylistening.Radio112762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // PlaylistStatus.valueOf throws if the status extra does not name a constant.
                    // Only ERROR_EXPANDING changes the UI, by hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio112762.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * resetTrackInfo drops the running info task reference and the pending item without cancelling
     * the task.
     */
    void resetTrackInfo()  { infoLoader = null; pendingItem = null; }
    /**
     * updateTrackInfoViews only resets the saved scroll offset, so the next info dialog opens at
     * the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
