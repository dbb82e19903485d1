/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService by starting
 * it with action intents, while AudioServiceReceiver turns the service's local broadcasts back
 * into button, title, time and row updates. The playlist is either built straight from resource
 * arrays or delivered by Radio112766_PlaylistManager, whose load and expand broadcasts replace the
 * playlist field and pass it to the service through syncServicePlaylist. The playlist, the service
 * reference and the autoplay fields are shared by the service connection callback and by
 * updatePlaylistView, and whichever of the two runs last starts autoplay. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters.
 * Track info runs in a fixed order: progress dialog 3, a background fetch, then info dialog 2.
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

public class Radio112766 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour other than -1 from onToolbarSwatchReady, painted onto the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; saved as
     * "StatusText", and compared with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Read from the binder in the connection callback and cleared in onDestroy; it is null before
     * the first connection, so callers check it before sending actions.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the context menu's download and delete entries start AudioCacheService
     * with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads the scroll position from it while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved from the live view, restored in onCreate, applied
     * after layout in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections, each saved and restored across recreation; a null or
     * empty value hides that section's heading, rule and text. setTrackInfo sets artist, album and
     * year to empty, so after a fetch those three sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo", so after recreation onCreate
     * treats a fetch as still in progress and loads the playlist with maximum age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled or the activity is destroyed,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose listener stats came back empty; a later request for the
     * same uri skips the fetch and shows empty stats at once.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
     * goes through the manager's load, expand and save actions instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that was not opened from a notification; cleared once autoplay
     * has been tried, whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the menu drops the
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can start it; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh entry; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to show; cleared by its OK button or a cancel, saved across
     * recreation, and checked by onPrepareDialog before filling the views.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It may be the very object the service plays or a separate one
     * that isSamePlaylist matches; the service connection swaps in the service's object when they
     * match.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingDownload;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills in StationNames' default id; the share actions use that
     * station's name when no track text is available.
     */
    int listeningFormatId;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting on a
     * permission answer, with -1 meaning none. Both survive the explanation dialog and the system
     * settings screen and are reset after every outcome.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * Created on the first showToast and reused, so each later message only changes the text of
     * the same toast.
     */
    private Toast toast;
    /**
     * Colour of the control icons and texts, set by applyToolbarColors; resolvedColor holds the
     * toolbar theme's secondary colour derived from it.
     */
    private int textColor;
    private int resolvedColor;
    /**
     * serviceBound is true from the connection callback until unbind or disconnect. serviceBinding
     * marks that bindService was called, so onStart does not bind twice and onStop unbinds even
     * before the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which context menu entries are offered and whether a selection is acted
     * on; the constructor turns on only sharing and the share menu action.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flips on each blinker tick, so the time view alternates between hidden and shown.
     */
    private boolean blinkState;
    /**
     * Created on the thread that constructs the activity and used to post the dialog steps that
     * follow a track info fetch.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, else -1;
     * when set it wins over autoPlayPending.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the visibility toggle below while playback is paused; startBlinking and stopBlinking
     * start and stop it.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and time text from the service and reposts itself every second while
     * the service reports playing.
     */
    private Runnable progressUpdater;
    
    /**
     * Sets the defaults the class relies on, where -1 for the index and request fields means none.
     * The connections and runnables are built once, so bind, unbind and post calls always pass the
     * same objects, which unbindService needs to match its earlier bind.
     */
    public Radio112766() {
        this.listeningFormatId = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.resolvedColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef is read; the result is
                // null-checked below before any playlist work.
                Radio112766.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio112766.this.serviceBound = true;
                // Refreshes title, time and buttons at once, so a service that is already playing
                // shows its state as soon as the screen binds.
                Radio112766.this.updatePlaybackUi();
                if (Radio112766.this.audioService != null && Radio112766.this.isPlayingCurrentPlaylist() && Radio112766.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio112766.this.startBlinking();
                }
                // Reconciling needs both a playlist and the service; if the playlist has not
                // arrived yet, updatePlaylistView does the same job when it does.
                if (Radio112766.this.playlist != null && Radio112766.this.audioService != null) {
                    final Playlist playlist = Radio112766.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds this station, its object replaces the
                        // screen's, so index and state changes made by the service show in the
                        // list, and the adapter is pointed at it as well.
                        if (Radio112766.this.playlist.isSamePlaylist(playlist)) {
                            Radio112766.this.playlist = playlist;
                            Radio112766.this.audioService.playerType = 3;
                            Radio112766.this.audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio112766.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // A missing or empty service playlist is filled with the screen's, so
                        // later play actions index into this station's tracks.
                        Radio112766.this.audioService.setPlaylist(Radio112766.this.playlist);
                        Radio112766.this.audioService.playerType = 3;
                        Radio112766.this.audioService.setAutoPlay(false);
                    }
                    // Autoplay starts here only if the playlist was already loaded when the
                    // service connected. Otherwise updatePlaylistView consumes the same fields
                    // once the playlist arrives, so whichever of the two comes last starts
                    // playback, and each resets the fields so it happens once. Here playback
                    // starts only while the service is stopped, or paused on another playlist. An
                    // explicit AutoPlayTrack index wins over the first track, and the return skips
                    // the play-first-track branch.
                    final boolean canAutoPlay = Radio112766.this.audioService.isStopped() || (Radio112766.this.audioService.isPaused()
                            && !Radio112766.this.playlist.isSamePlaylist(Radio112766.this.audioService.getPlaylist()));
                    if (Radio112766.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio112766.this.playTrack(Radio112766.this.autoPlayTrack);
                        }
                        Radio112766.this.autoPlayTrack = -1;
                        Radio112766.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio112766.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio112766.this.playTrack(0);
                        }
                        Radio112766.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag drops; audioService keeps its last reference and
                // serviceBinding stays set, so onStart does not bind again until onStop has
                // unbound.
                Radio112766.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio112766.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio112766.this.cacheServiceBound = true;
                Radio112766.this.audioCacheService.switchToFile("audio_cache.dat");
                Radio112766.this.audioCacheService.mergeAndDelete("Radio112766_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio112766.this.cacheServiceBound = false;
                // A disconnect drops the remembered pending download along with the bound flag.
                Radio112766.this.pendingDownload = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The time view is looked up lazily and may not exist yet; a tick before it is
                // found does nothing and leaves blinkState unchanged.
                if (Radio112766.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    // A false blinkState hides the view and a true one shows it, then the flag
                    // flips: starting from false, ticks give hidden, shown, hidden, and so on.
                    if (Radio112766.this.blinkState) {
                        view = Radio112766.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Radio112766.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio112766.this.blinkState = !Radio112766.this.blinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Without a service nothing is scheduled, so the chain ends here.
                if (Radio112766.this.audioService != null) {
                    // With a seek bar, both bar and text follow the service position and the next
                    // run is posted on the bar; without one, only the text changes and the run is
                    // posted on the time view.
                    if (Radio112766.this.seekBar != null) {
                        final int position = Radio112766.this.audioService.getPosition();
                        // A position of -1 means the service has none; the text then falls back to
                        // "0:00".
                        if (position != -1) {
                            Radio112766.this.seekBar.setProgress(position);
                            Radio112766.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio112766.this.seekBar.setProgress(position);
                            Radio112766.this.setTimeText("0:00");
                        }
                        // The chain reposts only while playing, so a pause or stop ends it within
                        // one more second; updatePlaybackUi starts it again.
                        if (Radio112766.this.audioService.isPlaying()) {
                            Radio112766.this.seekBar.postDelayed(Radio112766.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    final int position2 = Radio112766.this.audioService.getPosition();
                    if (position2 != -1) {
                        Radio112766.this.setTimeText(TimeFormatter.format(position2));
                    }
                    else {
                        Radio112766.this.setTimeText("0:00");
                    }
                    if (Radio112766.this.audioService.isPlaying()) {
                        Radio112766.this.timeCurrentView.postDelayed(Radio112766.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the listening_to text. Title "Song", artist "A", year "1999" give "Song (A, 1999)".
     * Album "B" and year "1999" give "Song (B, 1999)". Year alone gives "Song (1999)". A URL
     * follows after one space. With no title the URL stands alone, and with neither the result
     * is empty.
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // "Song" stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Artist leads, then album and year, joined by ", ": artist "A", album "B",
                    // year "1999" give "Song (A, B, 1999)", and artist "A" with album "B" give
                    // "Song (A, B)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only remote items add their uri after a space; a local item shares its formatted
                // title alone.
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // Without a title the uri is the whole text, and an empty uri leaves the text
                // empty.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty text is returned as is instead of being wrapped, which lets callers substitute
        // the station name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Entry for the ringtone, notification and alarm actions once system settings can be written.
     * It records the request so the result callbacks can finish it, then checks storage write
     * permission. When granted, it maps request 1, 2, 3 to RingtoneManager types 1, 2, 4 at once;
     * otherwise it asks, through an explanation dialog when the platform wants one, and
     * onRequestPermissionsResult completes the job.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, only when the permission is already
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 is the negative button and -1 the positive one; any other answer, or
                        // a cancel, drops the waiting request.
                        switch (which) {
                            case -2: {
                                Radio112766.this.permissionRequestCode = -1;
                                Radio112766.this.permissionTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // Reuses the stored request code, so onRequestPermissionsResult
                                // can tell which sound type was wanted.
                                ActivityCompat.requestPermissions(Radio112766.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio112766.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio112766.this.permissionRequestCode = -1;
                                Radio112766.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio112766.this.permissionRequestCode = -1;
                        Radio112766.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: the request code is passed straight to the system as the
            // permission request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes and ringtone types differ: request 3 means alarm, which RingtoneManager
        // numbers 4, and getRingtoneTypeName accepts only 1, 2 and 4.
        switch (requestCode) {
            case 1: {
                this.setSoundFromTrack(trackIndex, 1);
                break;
            }
            case 2: {
                this.setSoundFromTrack(trackIndex, 2);
                break;
            }
            case 3: {
                this.setSoundFromTrack(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Only the asynchronous paths above leave the fields set; the immediate path clears them
        // here.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    
    /**
     * Asks the playlist manager service to read the saved playlist file, passing the oldest age in
     * milliseconds it may have. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and a not-loaded answer leads to expandPlaylist.
     * Callers pass 86400000, which is 24 × 60 × 60 × 1000 or one day, or 0 while track info is
     * showing or being fetched.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.action.LOAD", null, this, Radio112766_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112766_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Last step of a track info fetch, called by the fetch callbacks. The task fields are cleared
     * at once, so a later cancel has nothing to stop; the rest is posted to the handler, where it
     * closes progress dialog 3, fills the info fields through setTrackInfo, resets the scroll and
     * shows dialog 2 for onPrepareDialog to fill.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio112766.this.removeDialog(3);
                    Radio112766.this.setTrackInfo(item, stats);
                    Radio112766.this.trackInfoScrollY = 0;
                    Radio112766.this.showingTrackInfo = true;
                    Radio112766.this.showDialog(2);
                    Radio112766.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    
    /**
     * Writes the mode onto both the screen's playlist and the service's playlist, which may be
     * different objects, then saves its enum name under "PLAYLIST_MODE", the first source
     * getPlaylistShuffleMode reads. commit writes synchronously before returning, and a null or
     * empty message skips the toast, as the options menu calls do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Like setShuffleMode, but the service is updated through its own setter and the name is saved
     * under "REPEAT_MODE", which PlaylistManagerReceiver applies to every playlist it receives.
     * Options menu callers pass null to skip the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setTrackInfo(final AudioItem item, final ListenerStats stats) {
        String shoutcast;
        // ListenerStats.empty() is compared by identity as the no-data marker, so only real stats
        // fill the listener section.
        if (stats != null && stats != ListenerStats.empty()) {
            final String separator = System.getProperty("line.separator");
            // The stream's current song joins the item title after two line breaks: title
            // "Station" and song "Tune" give "Station", a blank line, then "Tune". An empty song
            // title leaves just the item title.
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // Builds five lines: online or offline from status, where any nonzero value counts as
            // online, then current and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Nothing here fills these sections, so the dialog hides them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is made visible: pause only while playing and while the
     * service holds this station, so playback of another list shows play here. Buttons are looked
     * up lazily and a missing one is skipped.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk; CacheSyncTask relies on it to match cache flags with
     * files.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }
    
    /**
     * True when the uri is non-null and differs from the stream whose stats last came back empty;
     * a null uri gives false, so no fetch starts for it.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Used when Settings.System.canWrite is false. It keeps the request code and track index,
     * explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult then checks again and continues through
     * setSoundWithPermission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio112766.this.permissionRequestCode = -1;
                        Radio112766.this.permissionTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        Radio112766.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio112766.this.permissionRequestCode = -1;
                        Radio112766.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio112766.this.permissionRequestCode = -1;
                Radio112766.this.permissionTrackIndex = -1;
            }
        });
    }
    
    /** Carries the service's current position and state over to a freshly loaded playlist. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new playlist this does nothing at all.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the screen's current object, index and state are
                // already shared, so only the state copy below runs.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    // A service playing a different station keeps its own playlist untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri, with -1 meaning not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state, which saveListPosition later
                // stores.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so a fresh service receives the new
            // list without any index change.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Null or empty messages show nothing; the toast is made once with empty text and only its
     * text changes afterwards.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Colours the player controls to suit the toolbar. -1 asks for the text colour of the toolbar
     * theme; if the theme attribute is missing, textColor keeps its previous value, first the
     * constructor default. Called with -1 from onCreate and with the swatch value from
     * onToolbarSwatchReady.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }
        // resolvedColor starts as textColor and becomes the theme's secondary colour for it when
        // the toolbar theme exists.
        this.resolvedColor = this.textColor;
        final int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.resolvedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.textColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone; the first
     * failure shows its toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type 1, 2 or 4.
     */
    private void setSoundFromTrack(final int trackIndex, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem itemAt = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                itemAt = this.playlist.getItem(trackIndex);
            }
            if (itemAt != null) {
                if (itemAt.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.isPhoneAvailable() && ringtoneType == 1) {
                    // Notification and alarm sounds may still be set on a device without a phone;
                    // only type 1 is refused.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", itemAt);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
    
    /**
     * The time view is looked up on first use; a layout without it makes this call do nothing.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * Maps RingtoneManager types to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so callers must convert request
     * codes first.
     */
    private String getRingtoneTypeName(final int n) {
        int n2;
        if (n != 4) {
            switch (n) {
                case 1: {
                    n2 = R.string.ringtone;
                    break;
                }
                case 2: {
                    n2 = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + n);
                }
            }
        }
        else {
            n2 = R.string.alarm_sound;
        }
        return this.getString(n2);
    }
    
    /**
     * Builds the analytics event name, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the options menu
     * exists the item is null, so the request is remembered in refreshPending and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        final MenuItem refreshMenuItem = this.refreshMenuItem;
        boolean refreshPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshPending = false;
        }
        this.refreshPending = refreshPending;
    }
    
    /**
     * Collapses the action view and drops any remembered request, so a later menu creation does
     * not start progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }
    
    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's player state and
     * current index, in this activity's private preferences; updatePlaylistView scrolls back to
     * that row. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position;
            // -1 means no row is fully visible, such as an empty list, and becomes 0.
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Private preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" choices.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Looks at the saved name first, then the screen's playlist, then the service, and finally
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException, and a null mode on the screen's playlist is returned as it is.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Before API 23 this permission is granted at install, so only newer systems need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Stopping mid-cycle could leave the time hidden, so visibility is forced back on; nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Puts the seek bar at 0, looking it up first if needed, and the time text at "0:00"; used
     * when playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    /**
     * The playlist travels to the manager through its static setter, not the intent, and the SAVE
     * action writes it to "Radio112766_playlist.json". onStop calls this only while the manager is
     * not already saving or expanding.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.action.SAVE", null, this, Radio112766_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112766_playlist.json");
        Radio112766_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Refreshes title, time and buttons from the service, but only while the service holds this
     * station; otherwise the controls stay as they are.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is rewritten only when the title view reference is empty, which
                // playTrack and onStop arrange, so titles set by broadcasts are not overwritten on
                // every refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress chain, which ends by itself when playback
                // stops.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the manager. A descriptor with the
     * station path, the saved shuffle mode and repeat off goes into the manager's static slot, the
     * intent names the four track arrays and the file to save to, and refresh progress starts;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112766_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112766/radio_playlist_485542_504518_112766";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio112766_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112766_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112766_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112766_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112766_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112766_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }
    
    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row. Called from onCreate for a playlist
     * built from resources and from PlaylistManagerReceiver for a delivered one.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112766));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service; when either is missing, the autoplay
        // fields stay set for the connection callback.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Playback starts only from a stopped service or one paused on another station; a
            // service paused on this station stays paused.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean sameAs2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                this.playTrack(0);
            }
        }
        // Reached from both branches, so autoplay is attempted once.
        this.autoPlayPending = false;
    }
    
    /**
     * True when the service's playlist is this station's by isSamePlaylist; it gates the receivers
     * and controls, so another screen's playback does not drive this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // getPhoneType 0 is PHONE_TYPE_NONE, a device without telephony; a missing manager counts
        // as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Starts playback of one track. The index is set on the screen's playlist, the adapter must
     * have an item there, and the service gets the playlist before a PLAY intent with the index is
     * started. If no binding exists yet, the same intent is used to bind and the connection
     * callback refreshes the UI.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView must be set, which onCreate does before any click can arrive.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the title view lets updatePlaybackUi write the new track's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }
    
    /**
     * Records the text even when the view is missing, so it can be saved and restored, then shows
     * it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    @Override
    public final void onItemClick(final int n) {
        // A negative position is ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track index: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds
     * nothing, and a missing item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem itemAt = this.playlist.getItem(n);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setSoundFromTrack.
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio112766_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Radio112766.sharedState.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the request code used by requestWriteSettings. If writing is now allowed and a
        // request is waiting, the storage permission step runs next; otherwise the waiting request
        // is dropped. The result is passed to the superclass in every case.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        // Buttons are matched by view id, so the same listener serves play, pause, stop, previous,
        // next and the two mode indicators.
        final int id = view.getId();
        // Play hands the screen's playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this station, previous and next go to the service; otherwise
            // only the screen's playlist moves its current index and the rows redraw, without
            // starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other current mode becomes
            // SEQUENTIAL.
            if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
            // playlist or mode as OFF, with a toast at each step.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    /**
     * The item id is the track index and the group id the action. Each group with its own case
     * returns true even when its checks fail, so the event counts as handled; unknown groups and
     * id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound entries first make sure system settings can be written, then storage
            // permission, and either step may detour through a dialog and a result callback.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem itemAt = this.playlist.getItem(itemId);
                        if (itemAt != null) {
                            // An empty share text falls back to the listening_to string with the
                            // station name.
                            final String text = this.buildShareText(itemAt);
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, StationNames.getName(this, this.listeningFormatId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        itemAt.type.isLiveStream();
                        // Only the item is recorded here; onPrepareDialog for dialog 3 starts the
                        // fetch.
                        this.pendingTrackInfoItem = itemAt;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download then play: the cache service receives a PendingIntent for AudioService's
            // PLAY action carrying the track index, playlist id, manager prefix, title and a
            // nested PendingIntent that loads the playlist file. Each PendingIntent takes a fresh
            // code from RequestCodes.next(), so it is not matched with an earlier one for the same
            // intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = itemAt.title;
                        final Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112766_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio112766_PlaylistManager.createLoadIntent(this, "Radio112766_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(itemAt.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", itemAt.uri);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    // Download only, for items that are downloadable and not live streams; the
                    // intent fallback sets AUTOPLAY to false.
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(itemAt.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", itemAt.uri);
                        downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        // Cancelling needs a connected cache service; there is no intent fallback.
                        this.audioCacheService.cancelDownload(itemAt.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the chosen track, exactly like a row tap.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the track the service is currently playing from this
                // station.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Resets the item's saved progress to 0, stopping playback first when it is the
                // current track. Without a cache service only the current track is stopped, and
                // other tracks change nothing; the rows redraw when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not connected.
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(itemAt.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", itemAt.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio112766_activity_title);
        // The stub inflates the radio controls; setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is set up before any playlist arrives, because updatePlaylistView and playTrack
        // use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningFormatId == -1) {
            this.listeningFormatId = StationNames.getDefaultId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track info state, title, refresh flags and expandability saved by
        // onSaveInstanceState.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved fetch marks track info as being fetched even when the dialog flag is off, so
            // the playlist load below uses maximum age 0.
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreation does not replay it.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // A launch from a notification, or any recreation, turns autoplay off.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is idle the playlist is requested or built here; while it is busy its
        // pending broadcast will deliver it.
        if (!Radio112766_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112766_track_types, R.array.Radio112766_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day-old saved file is accepted normally; with track info showing or being
                // fetched the maximum age is 0.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the saved shuffle mode and repeat off, and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112766/radio_playlist_485542_504518_112766";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio112766_track_files,
                        R.array.Radio112766_track_titles,
                        R.array.Radio112766_track_descriptions,
                        R.array.Radio112766_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistView();
            }
        }
        else {
            // After recreation the saved flags stand; a fresh start recomputes them. Refresh
            // progress shows only while the manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112766_track_types,
                        R.array.Radio112766_track_files);
            }
            if (Radio112766_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Starts from the toolbar theme's text colour; a swatch arriving later replaces it.
        this.applyToolbarColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        // 2 is the track info dialog and 3 the indeterminate progress dialog shown while the info
        // is fetched.
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not brought
                        // back after recreation.
                        Radio112766.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio112766.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds it again; with no task running the dialog just
                        // closes.
                        if (Radio112766.this.trackInfoTask != null) {
                            Radio112766.this.trackInfoTask.cancel(true);
                            Radio112766.this.trackInfoTask = null;
                            Radio112766.this.pendingTrackInfoItem = null;
                            Radio112766.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar; with sharing off the
        // entry is removed.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for an expandable playlist, and refresh progress asked for
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancelling the fetch keeps AsyncTask from delivering its result to this destroyed screen;
     * the service reference is dropped, as onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The row position is saved first, so the list returns to it once the expanded
                // playlist is shown.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.share: {
                String s = "";
                // The service's now-playing text is preferred unless it is the no_track string,
                // and a remote current item adds its uri; without a service track, the screen's
                // current item goes through buildShareText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a current item the text stays empty and the station name is used
                    // below.
                    s = this.buildShareText(this.playlist.getCurrentItem());
                }
                final String listeningTo = s.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.listeningFormatId)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Both shuffle items return false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Saves the scroll row and playback index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each section follows the same rule: a non-empty field shows its heading, rule and
            // text, while an empty one hides all three. The title alone always shows, falling back
            // to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before that would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112766.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (n == 3) {
            // Dialog 3 starts the fetch for the recorded item, choosing the task by item kind.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch listener stats unless this uri last came back empty; an
                    // empty result records the uri, so the next request shows empty stats without
                    // a fetch.
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final ListenerStatsTask.LoadCallback liveCallback = new ListenerStatsTask.LoadCallback() {
                            @Override
                            public final void onLoaded(final ListenerStats listenerStats) {
                                if (listenerStats == ListenerStats.empty()) {
                                    Radio112766.this.lastBadHtml = item.uri;
                                }
                                Radio112766.this.showTrackInfo(item, listenerStats);
                            }
                        };
                        final ListenerStatsTask shoutcastTask = new ListenerStatsTask(liveCallback);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // For other items the callback ignores the fetched info and passes empty stats, so
                // the dialog shows only the item's title and description.
                final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        final ListenerStats listenerStats = ListenerStats.empty();
                        Radio112766.this.showTrackInfo(item, listenerStats);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset names are resolved inside the playlist folder: folder "music" and
                        // uri "song.mp3" give "music/song.mp3"; a null or empty folder uses the
                        // uri alone.
                        final String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, empty info is shown instead of leaving
                        // the progress dialog up.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio112766.this.showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.uri });
                return;
            }
            // Without an item the progress dialog is removed in a posted step, after this call
            // returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio112766.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 come from setSoundWithPermission and map to ringtone types 1, 2 and 4; a first
     * grant result of 0 is PERMISSION_GRANTED. The waiting request is cleared after any answer,
     * and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundFromTrack(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundFromTrack(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSoundFromTrack(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    
    /**
     * Back from stopped, an expandable playlist follows the manager's last status: EXPANDED
     * expands again, SAVED reloads the file if it is at most a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio112766_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Called during a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys here must match the reads in onCreate, including "LastBad7Html" as spelled. The scroll
     * position is saved only while the info dialog shows, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Runs each time the screen becomes visible; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and is skipped while a binding exists or is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // Each receiver registers with LocalBroadcastManager only while its field is null, and
        // onStop unregisters and nulls it, so each is registered at most once per start and
        // receives only in-process local broadcasts.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist file only for an expandable playlist and only while the manager is
        // neither saving nor expanding.
        if (this.playlistExpandable && !Radio112766_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A connected or pending binding is undone here. Both flags are cleared so the next
        // onStart binds again, and its connection starts the blinking again.
        this.stopBlinking();
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the title view and seek bar makes them be looked up again, and the empty title
        // view lets the next updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses refresh progress and clears any waiting request.
        this.stopRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // -1 means no swatch colour; the controls background stays, but the text colour is still
        // applied, where -1 again means the theme default.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Supplies the layout the superclass sets; onCreate needs the music_controls stub and the
     * recycler view from it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Decided before the playlist field is replaced, so it compares the service's list
            // with the previous screen playlist; a service with no playlist also qualifies.
            boolean shareWithService = false;
            if ("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio112766.this.audioService != null
                        && (Radio112766.this.audioService.getPlaylist() == null || Radio112766.this.audioService.getPlaylist().isSamePlaylist(Radio112766.this.playlist))) {
                    shareWithService = true;
                }
                // A loaded playlist starts with the saved repeat mode and the screen's shuffle
                // mode, whatever was stored with it.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio112766.this.getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = Radio112766.this.getPlaylistShuffleMode();
                // The playlist travels through the manager's static slot; a null slot leaves the
                // screen unchanged.
                final Playlist currentPlaylist = Radio112766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio112766.this.playlist = currentPlaylist;
                    Radio112766.this.playlist.repeatMode = repeatMode;
                    Radio112766.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's index and state are copied onto the new list
                    // before the adapter shows it, and the file is then written back with them.
                    Radio112766.this.syncServicePlaylist(Radio112766.this.playlist);
                    Radio112766.this.updatePlaylistView();
                    Radio112766.this.savePlaylist();
                    if (shareWithService) {
                        Radio112766.this.audioService.setPlaylist(Radio112766.this.playlist);
                        Radio112766.this.audioService.playerType = 3;
                    }
                    Radio112766.this.updatePlaybackUi();
                    // A service paused on this station makes the time blink, as after a fresh
                    // connection.
                    if (Radio112766.this.audioService != null && Radio112766.this.isPlayingCurrentPlaylist()
                            && Radio112766.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio112766.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means building the playlist from the resource arrays
                // instead.
                Radio112766.this.expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio112766.this.audioService != null
                        && (Radio112766.this.audioService.getPlaylist() == null || Radio112766.this.audioService.getPlaylist().isSamePlaylist(Radio112766.this.playlist))) {
                    shareWithService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio112766.this.getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = Radio112766.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio112766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio112766.this.playlist = currentPlaylist;
                    Radio112766.this.playlist.repeatMode = repeatMode;
                    Radio112766.this.playlist.shuffleMode = shuffleMode;
                    Radio112766.this.syncServicePlaylist(Radio112766.this.playlist);
                    Radio112766.this.updatePlaylistView();
                    if (shareWithService) {
                        Radio112766.this.audioService.setPlaylist(Radio112766.this.playlist);
                        Radio112766.this.audioService.playerType = 3;
                    }
                }
                // Refresh progress stops whether or not a playlist came back.
                Radio112766.this.stopRefreshProgress();
                return;
            }
            // Only ERROR carries a status to act on; PLAYLIST_SAVED needs no action.
            if (!"com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaeasylistening.Radio112766.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only expand errors stop refresh progress; load and save errors change
                        // nothing.
                        case ERROR_EXPANDING: {
                            Radio112766.this.stopRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this station, so another
            // screen's playback leaves this one untouched.
            if (!Radio112766.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets progress to zero.
                    case Preparing: {
                        if (Radio112766.this.audioService != null) {
                            Radio112766.this.setTrackTitle(Radio112766.this.audioService.getNowPlayingText());
                        }
                        Radio112766.this.updatePlayPauseButtons(true);
                        Radio112766.this.stopBlinking();
                        if (Radio112766.this.seekBar != null) {
                            Radio112766.this.seekBar.setProgress(0);
                        }
                        Radio112766.this.setTimeText("0:00");
                        break;
                    }
                    // A stop resets progress and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
                        Radio112766.this.resetProgress();
                        Radio112766.this.updatePlayPauseButtons(false);
                        Radio112766.this.stopBlinking();
                        if (Radio112766.this.statusText != null && !Radio112766.this.statusText.equals(Radio112766.this.getString(R.string.no_track))) {
                            Radio112766.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio112766.this.updatePlaybackUi();
                        Radio112766.this.updatePlayPauseButtons(true);
                        Radio112766.this.stopBlinking();
                        break;
                    }
                    // A pause shows play and starts the time blinking.
                    case Paused: {
                        Radio112766.this.updatePlayPauseButtons(false);
                        Radio112766.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after every state change, so per-track indicators follow the
                // service.
                final RecyclerView.Adapter adapter = Radio112766.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0; the text follows even without a seek bar.
            if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio112766.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    Radio112766.this.seekBar.setProgress(intExtra);
                    Radio112766.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                final int intExtra = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                Radio112766.this.setTimeText(TimeFormatter.format(intExtra));
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped, a new
                // text is blanked if the title shows anything but no_track: with "Song" showing,
                // "Song 2" gives an empty title, and with no_track showing, "Song 2" is shown.
                if (string != null && string.length() != 0) {
                    if (Radio112766.this.audioService != null && Radio112766.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio112766.this.statusText != null
                            && !Radio112766.this.statusText.equals(Radio112766.this.getString(R.string.no_track))) {
                        string = "";
                    }
                }
                else {
                    string = Radio112766.this.getString(R.string.no_track);
                }
                Radio112766.this.setTrackTitle(string);
                return;
            }
            // TRACK_CHANGED changes nothing here; ERROR shows its message as the title.
            if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio112766.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    /**
     * Matches each cache entry of the playlist with the files on disk and with the service's play
     * state in the background, reading the activity's fields from its worker thread. It returns
     * whether any entry changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio112766 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            // Needs a playlist and a connected cache service; otherwise nothing changes and false
            // is returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean enabled = CacheSettings.isCacheEnabled();
                final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The current item counts only while the service holds this station; otherwise
                    // the AudioItem.empty() marker is compared.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    b = false;
                    // The loop checks cancellation before each item, so a cancelled task stops
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String url = itemAt.uri;
                            final boolean isCurrentItem = itemAt.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag whose file is gone, or set while caching is
                                // off, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(enabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A queued entry starts downloading when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (prefetchEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(itemAt.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A stopped service leaves the current track's state
                                    // unchanged.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the flag and file matching runs.
                    final int size = this.activity.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String url = itemAt.uri;
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(b);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the fetch fields without cancelling the task.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackInfoItem = null; }
    /**
     * Puts the info dialog's scroll back at the top for its next showing.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
