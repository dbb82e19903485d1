/*
 * Drives a radio screen that lists a station playlist and controls playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved by Radio112744_PlaylistManager. The manager's results arrive as local broadcasts to
 * PlaylistManagerReceiver, and the activity then shares the resulting Playlist with the service so
 * both see the same current index and modes. onStart binds the service and registers the
 * receivers; onStop saves the playlist file, unbinds and unregisters them. Context-menu actions
 * cover track info dialogs, sharing, setting ringtone, notification or alarm sounds after
 * permission checks, and cache downloads.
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

/**
 * Implements the list's item-click and context-menu callbacks itself, so the adapter built in
 * refreshTrackList receives this activity for both; clicks on the transport buttons and mode
 * indicators go through onClick.
 */
public class Radio112744 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog id used with showDialog, removeDialog, onCreateDialog and onPrepareDialog for
     * the dialog that displays the collected track details.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; preparing this
     * dialog in onPrepareDialog is what starts the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's own getPreferences store, written by savePlaybackPosition; LISTINDEX
     * is read back by refreshTrackList to restore the scroll position.
     */
    private static final String LISTINDEX = "listIndex";

    private static final String PLAYERSTATE = "playerState";

    private static final String CURRENTTRACK = "currentTrack";

    /**
     * Bundle keys for the track info fields, written in onSaveInstanceState and read back in
     * onCreate so an open dialog keeps its contents across recreation.
     */
    private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";

    private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";

    private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";

    /**
     * Intent extra naming a track index to start once both the service and the playlist are ready;
     * it is read only when the activity is created without saved state.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Name of the shared preferences file returned by getPrefs, which holds the PLAYLIST_MODE and
     * REPEAT_MODE entries.
     */
    private static final String SHARED_PREFERENCES = "com.ixlevan.usaeasylistening.AudioActivity";

    /**
     * Once the cache service connects it switches to this file first, then merges the temporary
     * file below into it and deletes that one.
     */
    private static final String PERMANENT_CACHE_FILE_NAME = "audio_cache.dat";

    private static final String TEMPORARY_CACHE_FILE_NAME = "Radio112744_cache.dat";

    /**
     * File name the playlist manager is told to load from and save to; every LOAD, EXPAND and SAVE
     * intent sent here passes it.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio112744_playlist.json";

    /**
     * Path given to every Playlist built in this class, both the resource-built list and the
     * track-less playlist handed to the manager before expansion.
     */
    private static final String PLAYLIST_KEY = "Radio112744/radio_playlist_485542_504518_112744";

    private static boolean enabled = true;
    /**
     * Shared checker consulted by isParentReachable with the "material" argument.
     */
    private static ParentChecker parentReachability = new ParentChecker();

    //===================================================================
    // Private Data
    //===================================================================

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int controlsBackgroundColor;
    /**
     * The current status text so it can be restored if the activity is re-created.
     */
    private String statusText;
    /**
     * The bound audio player service.
     */
    private AudioService audioService;
    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts;
     * it is non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Stays null until cacheConnection connects; the download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Listens for the set-ringtone service's result and error broadcasts between onStart and
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The handle to the play list manager's message receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through this one
     * instance.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop so a running cache sync does not continue after the activity
     * stops.
     */
    private PlaylistSyncTask syncTask;

    /**
     * Needed by the track info dialog.
     */
    private View trackInfoView;
    /**
     * The scroll position in the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * These fields are filled by showItemInfo or fillTrackInfo, rendered in onPrepareDialog and
     * saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Metadata string related to shoutcast format streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being obtained.
     */
    AudioItem gettingItem;
    /**
     * A handle to the currently-running track info task.
     */
    TrackInfoTask streamInfoTask;
    /**
     * The last stream URI that did not return usable info.
     */
    volatile String badHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager; it gates saving
     * in onStop and reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshTrackList first finds both playlist and service handles it and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change and reset in onPause.
     */
    private boolean retainedInstance;

    /**
     * Set in onCreate from R.id.recycler; its adapter is created lazily by refreshTrackList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shows the progress indicator while the playlist is being refreshed.
     */
    private MenuItem refreshAction;
    /**
     * Remembers that the refresh spinner should appear once the options menu exists; it is saved
     * across recreation and applied in onCreateOptionsMenu.
     */
    private boolean progressVisible;
    /**
     * Not all activities will need to expand the template playlist.
     */
    private boolean refreshNeeded;
    /**
     * Flag indicating whether the track info dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * A handle to the current playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * Control views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate then fills it from StationNames.getDefaultId, and it is
     * passed to StationNames.getName for the share-text fallback.
     */
    int accentColor = -1;
    /**
     * Permission request pending until permission is granted or denied.
     */
    private int pendingRequestCode = -1;
    /**
     * Item index paired with pendingRequestCode; both return to -1 once the request completes, is
     * refused or is cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playbackMethod = PlayerType.STREAM;
    /**
     * A toast for displaying a message that may replace a previous one.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which also derives secondaryColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true while playbackConnection is connected; serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind twice and onStop still unbinds
     * before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Which items the context menu offers.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed these gate both the context-menu entries and their handling in
     * onContextItemSelected; only sharing starts enabled.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Tells whether Share option should be a menu item.
     */
    private boolean showShareItem = true;
    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so runnables posted to it from background task callbacks
     * run on the activity's thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The last-seen display rotation.
     */
    private int lastRotation = -1;
    /**
     * The track pointed to by an intent, to be played once the service is connected.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, adopts the service's playlist when it is the same playlist, otherwise hands this
     * activity's playlist to the service, and then carries out any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; get() may yield null, which is
            // why the following steps check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and play/pause buttons now that service state can be read.
            updateNowPlayingUi();
            // Resumes the blinking time display when a paused track of this playlist is found on
            // connect.
            if ( audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }
            if ( playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
                    // Afterwards both sides hold one Playlist object, so index and mode changes
                    // made through either are seen by the other.
                    if ( playlist.isSamePlaylist(audioServicePlaylist) ) {
                        // Use the instance the service is playing from.
                        playlist = audioServicePlaylist;
                        // Every hand-off of the playlist to the service in this class also sets
                        // playerType to 3 and turns autoplay off; the same pair appears in
                        // playTrackAt and the context-menu actions.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on a different playlist. For example paused on this playlist
                // gives false || (true && false) = false, and playing anything gives false as
                // well.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist());
                /* If a specific item is to be played, start it. */
                if ( autoPlayTrack >= 0 ) {
                    // Plays only when allowed; the requested index and the general pending flag
                    // are both consumed, so only one autoplay attempt happens.
                    if ( canAutoPlay ) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                /* If no specific track was requested, just play. */
                if ( autoPlayPending ) {
                    // Starts from index 0 only when allowed; the flag is cleared either way, so a
                    // later reconnect does not try again.
                    if ( canAutoPlay ) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; while it is connected the context-menu cache actions call
     * the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Order matters: the permanent file becomes active before the temporary cache is
            // merged into it and deleted.
            audioCacheService.switchToFile(PERMANENT_CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete(TEMPORARY_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view's visibility; stopBlinking sets it visible again so it is
            // not left hidden after blinking stops.
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text and re-posts itself one second
     * later only while the service is playing, so ticking ends by itself on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the text then shows 0:00.
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar the ticker updates only the time text and re-posts through
                // timeCurrentView instead.
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if ( audioService.isPlaying() ) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    //===================================================================
    // Private Helpers
    //===================================================================

    /**
     * Builds the "listening to" text for sharing an item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. For example
        // "Song", "Band", "" and "1999" give "Song (Band, 1999)"; "Song", "", "Live" and "1999"
        // give "Song (Live, 1999)"; with no artist, album or year it is just "Song". Shareable
        // items get " " plus the URI appended. With no title only the URI is used, and when no
        // text remains, such as for a null item, an empty string is returned.
        String nowPlayingText = "";
        if ( item != null ) {
            String trackTitle = item.title;
            if ( trackTitle != null && trackTitle.length() > 0 ) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, with the present parts joined by ", ".
                if ( hasArtist || hasAlbum || hasYear ) {
                    String text = trackTitle + " (";
                    if ( hasArtist ) {
                        text = text + trackArtist;
                        if ( hasAlbum ) {
                            text = text + ", " + trackAlbum;
                        }
                        if ( hasYear ) {
                            text = text + ", " + trackYear;
                        }
                    } else if ( ! hasAlbum ) {
                        if ( hasYear ) {
                            text = text + trackYear;
                        }
                    } else {
                        text = text + trackAlbum;
                        if ( hasYear ) {
                            text = text + ", " + trackYear;
                        }
                    }
                    trackTitle = text + ")";
                }
                // Remote items also carry their URI, so the shared text points at the stream
                // itself.
                if ( item.isRemote() ) {
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string resource; an empty result is returned as
        // "" so callers can fall back to the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Stores the request so the permission and settings callbacks can resume it, then sets the
     * sound at once if storage write permission is already held. Request codes 1, 2 and 3 map to
     * sound types 1, 2 and 4, matching getSoundTypeName's ringtone, notification and alarm.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // After an earlier refusal a rationale dialog comes first; OK requests permission
            // again with the stored code, while Cancel or dismissing clears the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        // Click listener.
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try again to get permission.
                                        ActivityCompat.requestPermissions(Radio112744.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;

                                    default:
                                        // Just cancel the operation.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        // Cancel listener.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // The permission request code equals the menu request code, so
            // onRequestPermissionsResult can map it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: run the request now and then clear the pending state.
        switch ( requestCode ) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sends the playlist manager a LOAD action with the playlist file name and maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, the latter by expanding from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.action.LOAD", null, this,
                Radio112744_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a live stream with the given listener statistics.
     */
    void showStreamInfo(final AudioItem item, final ListenerStats stats) {
        // Runs from a background task callback, so only the task handles are cleared here and all
        // dialog work is posted to the handler.
        streamInfoTask = null;
        gettingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the mark that track info is being obtained.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The fields are filled before showDialog so onPrepareDialog renders the new
                    // values, and the scroll starts at the top.
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A URI that yielded no statistics is remembered, so the next info request for
                    // it skips the network fetch through differsFromBadHtml.
                    if ( stats == null || stats == ListenerStats.empty() ) badHtml = item.uri;
                }
            });
        }
    }

    /**
     * Shows the track info dialog using the item's own metadata.
     */
    private void showItemInfo(AudioItem item) {
        // Copies the item's own tags into the dialog fields, clears the stream statistics and
        // shows the dialog scrolled to the top; it must run on the activity's thread because it
        // opens a dialog.
        trackInfoTitle = item.title;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist (which may be the
     * same object), persists it under PLAYLIST_MODE for getPlaybackMode, and toasts only non-empty
     * text, so menu callers passing null stay silent.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaybackMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is updated through setRepeatMode; the
     * saved REPEAT_MODE entry is applied when a loaded or expanded playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * Fills in the track info dialog fields for a live stream.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // With usable statistics the title becomes the item title, a blank line and the current
        // song, and the stream text lists status, current and unique listeners, peak, maximum and
        // bitrate on separate lines. Without them only the title is kept. Artist, album and year
        // are always cleared, so onPrepareDialog hides those rows.
        String shoutcast;
        // ListenerStats.empty() is compared by reference, as the value standing for no statistics
        // throughout this class.
        if ( stats != null && stats != ListenerStats.empty() ) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // A non-zero status selects the online string and zero the offline one.
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissing the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service is on this
     * playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether a cached file exists for the given cache path.
     */
    private boolean isCachedFilePresent(String path) {
        // The cache service turns the stored file name into a path; with no service or an empty
        // name the file counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Returns whether the URI is not the one that last returned unusable info.
     */
    private boolean differsFromBadHtml(String uri) {
        // A null URI yields false, so such an item skips the fetch and is shown with empty
        // statistics.
        return uri != null && ! uri.equals(badHtml);
    }

    /**
     * Asks the user to allow system settings writes; OK opens the system screen for this package,
     * and onActivityResult then resumes the stored request if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    return;
                                }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Brings the service's playlist and the given playlist into step.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different Playlist object for the same playlist as newPlaylist,
        // the current track is carried over. The service playlist's index is kept if it still
        // points at the service's current item; otherwise that item is looked up in newPlaylist,
        // first as an item and then by URI. A service playlist for some other playlist makes the
        // method return without handing anything over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // When the service playlist equals the activity's current playlist, no index
                // transfer is attempted.
                if ( ! servicePlaylist.equals((Object) playlist) ) {
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 2 holding the now-playing item keeps 2; index -1, or
                    // another item at that index, triggers the lookup, and a failed lookup leaves
                    // -1, which isValidIndex rejects.
                    if ( index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state even when no index was moved.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the one still showing.
     */
    private void showToast(String newMessage) {
        if ( newMessage != null && newMessage.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(newMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; if the theme attribute is missing, primaryColor
     * keeps its previous value. The result tints play, pause and stop and colors the title and
     * time text, and secondaryColor is recomputed from it.
     */
    private void applyThemeColors(int color) {
        if ( color == -1 ) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( theme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null ) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null ) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if ( titleView != null ) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null ) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if ( stopView != null ) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones (type 1), phone service, toasting the first failure. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex(itemIndex) ) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ( ! hasPhoneService() && soundType == 1 ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Looks the view up on first use; if it is absent the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the position current first, then plays only when the adapter has an item there and
     * audioService is set; the play action carries the index as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ( (adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi rewrite the title, since it sets
            // the title only while trackTitleView is null.
            trackTitleView = null;
            // After the connection has been lost, binding again lets onServiceConnected refresh
            // the controls instead.
            if ( ! serviceBound ) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText mirrors the title so it can be saved and restored, and AudioServiceReceiver
     * compares it with the no_track string.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if ( soundType != 4 ) {
            switch ( soundType ) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a Playlist built without tracks but carrying path, modes and owner class,
     * then sends EXPAND with the four resource array ids and asks it to save afterwards. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112744_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        // Repeat starts OFF here; the saved REPEAT_MODE is applied when the expanded playlist
        // arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio112744_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112744_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112744_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112744_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112744_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved scroll position and, when a service is available, applies the same autoplay rules
     * as onServiceConnected. Without a service the pending autoplay waits for the connection.
     */
    private void refreshTrackList() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112744));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // getPreferences is this activity's private store, separate from the file behind getPrefs.
        if ( preferences != null ) {
            int index = preferences.getInt(LISTINDEX, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist.
                if ( audioService.isStopped() || audioService.isPaused() && ! playlistMatches ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no specific track and nothing pending, the method ends here.
                if ( ! autoPlayPending ) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! playlistMatches ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Resolution order: the persisted PLAYLIST_MODE, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences preferences = getPrefs();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if ( mode == null ) {
            if ( playlist != null ) {
                return playlist.shuffleMode;
            }
            if ( audioService != null ) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in the activity's preferences; it runs on every pause and before a manual
     * refresh.
     */
    private void savePlaybackPosition() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt(LISTINDEX, listIndex);
                    if ( playlist != null ) {
                        editor.putString(PLAYERSTATE, playlist.playerState.name());
                        editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the bound service is playing from this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing; it gates the service-driven UI updates in this
        // class.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only once the time view exists, and leaves it visible so blinking does not end with it
     * hidden.
     */
    private void stopBlinking() {
        if ( progressBlinker != null && timeCurrentView != null ) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check that the API level is 23 or higher before calling the system settings
     * permission method.
     */
    private boolean canWriteSystemSettings() {
        // Below API 23 no runtime grant is needed for system settings, so true is returned.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in progressVisible and
     * replayed by onCreateOptionsMenu; otherwise the action view is expanded at once and nothing
     * stays pending.
     */
    private void showRefreshProgress() {
        boolean pending;
        if ( refreshAction != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    /**
     * Zeros the seek bar and the time text, looking the seek bar up first if needed.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if ( refreshAction != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
        }
        progressVisible = false;
    }

    /**
     * Acts only when the service plays this playlist. With a track it writes the title (only if
     * the view cache was cleared) and the current position, and starts the one-second ticker when
     * playing; afterwards it syncs the play/pause buttons.
     */
    private void updateNowPlayingUi() {
        if ( audioService != null && isPlayingThisPlaylist() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if ( audioService.isPlaying() && timeCurrentView != null ) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist from setCurrentPlaylist, so it is set before the SAVE intent
     * is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.action.SAVE", null, this,
                Radio112744_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio112744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if ( progressBlinker != null ) {
            progressBlinker.start();
        }
    }

    //===================================================================
    // List Callbacks
    //===================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if ( position < 0 ) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id is the row position and the group id picks the action, and
        // onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem selectedItem = playlist.getItem(position);
            if ( selectedItem != null ) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with phone service, matching the check in
            // setAsSound.
            if ( ringtoneAllowed && hasPhoneService() ) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationAllowed ) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmAllowed ) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareAllowed ) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //===================================================================
    // Toolbar Configuration Overrides
    //===================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112744_activity_title);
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
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //===================================================================
    // Activity Overrides
    //===================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: resume the stored request if access was
        // granted, otherwise drop it.
        if ( requestCode == REQUEST_WRITE_SETTINGS ) {
            if ( canWriteSystemSettings() ) {
                // Both parts of the pending request must still be set; a request cleared in the
                // meantime is not resumed.
                if ( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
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
        if ( view != null ) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist; when no service is set the click does
            // nothing.
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if ( id == R.id.prev ) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise they just move this playlist's current index and redraw the list.
                if ( isPlayingThisPlaylist() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggles between sequential and shuffle based on the resolved mode, which prefers
                // the persisted value over the playlist's field.
                if ( getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if ( id == R.id.indicator_repeat ) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeatMode ) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set in onCreateItemContextMenu; an id of -1 is passed to
        // the superclass.
        int itemId = menuItem.getItemId();
        if ( itemId == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if ( groupId == 6 ) {
            // Track info.
            if ( playlist != null ) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if ( selectedItem != null ) {
                    selectedItem.type.isLiveStream();
                    gettingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch ( groupId ) {
            // The sound actions check system-settings write access first; without it the user is
            // sent to the system screen and the request resumes in onActivityResult. Codes 1, 2
            // and 3 are later mapped to sound types 1, 2 and 4.
            case 1:
                if ( ringtoneAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        setAsSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if ( notificationAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        setAsSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if ( alarmAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        setAsSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if ( shareAllowed ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ( selectedItem != null ) {
                            // Falls back to the station name when the item yields no text.
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, accentColor))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play: builds a PendingIntent that will start AudioService's PLAY
            // action for this index with the playlist id, manager prefix, title and a
            // PendingIntent to reload the playlist file, and hands it to the download. Separate
            // request codes from RequestCodes.next() keep PendingIntents whose intents differ only
            // in extras from replacing each other.
            case 11:
                // Download and play when done.
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream() ) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if ( currentPlaylist != null ) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112744_PlaylistManager.getPackagePrefix());
                        if ( title != null && ! title.isEmpty() ) {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio112744_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a bound cache service the download is requested by intent,
                        // passing the same autoplay PendingIntent.
                        if ( service != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent ends in an error toast but still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without playback afterwards; live streams and non-downloadable items
            // fall through to the final return.
            case 12:
                // Download.
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                // Cancel download.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null ) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current item of this same playlist in
            // the service.
            case 16:
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets saved progress: the current track of this playlist is also stopped, and the
            // item's cached progress goes to 0 whenever the cache service is bound; the list is
            // redrawn after a change.
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or by intent to AudioCacheService when it is not
            // bound.
            case 19:
                // Delete the cached file.
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled groups that break out, including disallowed or failed actions, end here and
        // report the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112744_activity_title);

        // Inflates the radio control bar into the music_controls stub; an inflated id of -1
        // (View.NO_ID) lets the inflated layout keep its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if ( viewStub != null ) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if ( viewStub.inflate() == null ) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get listeners here; onClick also handles the prev, next,
        // shuffle and repeat ids.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshTrackList runs further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( accentColor == -1 ) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean infoTaskPending;
        // Restores dialog state and flags saved by onSaveInstanceState. A saved in-progress item
        // counts as a pending info request, which matters below when choosing the playlist load
        // age.
        if ( savedInstanceState != null ) {
            // Restore the extras.
            infoTaskPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoTaskPending;
            badHtml = savedInstanceState.getString("LastBad7Html");
            gettingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( gettingItem != null ) {
                infoTaskPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);

            // Re-applies the last title so the controls show it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitleText(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoTaskPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if ( intent != null ) {
            // Launch extras are used only on a fresh start; after recreation autoPlayTrack stays
            // -1 and autoPlayPending false, so nothing replays.
            if ( savedInstanceState == null ) autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // If the manager is idle, an expandable list is loaded from the saved file with a one-day
        // age (86,400,000 ms), or 0 while a track info dialog is open or pending; otherwise the
        // playlist is built from the resource arrays. If the manager is busy, its broadcast
        // delivers the playlist and only the flags and spinner are set here.
        if ( ! Radio112744_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112744_track_types, R.array.Radio112744_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                startPlaylistLoad(! showingTrackInfo && ! infoTaskPending ? 86400000L : 0L);
            } else {
                // A non-expandable list skips the manager: its tracks come from the four resource
                // arrays and the list is shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio112744_track_files,
                        R.array.Radio112744_track_titles, R.array.Radio112744_track_descriptions,
                        R.array.Radio112744_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            if ( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112744_track_types, R.array.Radio112744_track_files);
            }
            if ( Radio112744_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch ( id ) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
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
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling stops a running fetch and removes the dialog so it is rebuilt on
                    // next use; with no task running nothing happens.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if ( streamInfoTask != null ) {
                                streamInfoTask.cancel(true);
                                streamInfoTask = null;
                                gettingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is not
        // shown.
        if ( showShareItem ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need refreshing; a spinner requested
        // before the menu existed is shown now.
        if ( refreshNeeded ) {
            refreshAction = menu.findItem(R.id.refresh);
            if ( progressVisible ) {
                showRefreshProgress();
            }
        } else {
            refreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the background fetch and the blinker and drops the service reference, so they no
        // longer refer to this activity.
        if ( streamInfoTask != null ) {
            streamInfoTask.cancel(true);
            streamInfoTask = null;
        }
        gettingItem = null;
        if ( progressBlinker != null ) progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled;

        switch ( aItem.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the rebuilt list can return to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text unless it is the no_track
                    // placeholder, appending the URI for remote items; without a service track it
                    // uses this playlist's current item, and finally the station name.
                    String nowPlayingText = "";
                    if ( audioService != null && audioService.hasTrack() ) {
                        String trackName = audioService.getNowPlayingText();
                        if ( trackName != null && trackName.length() > 0 && ! trackName.equals( getString(R.string.no_track) ) ) {
                            nowPlayingText = getString(R.string.listening_to, trackName);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null && item.isRemote() ) {
                            if ( nowPlayingText.length() > 0 ) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + item.uri;
                        }
                    } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = nowPlayingText.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, accentColor))
                            : nowPlayingText;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            // handled stays false, so after the mode changes the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if ( ! handled ) {
            return super.onOptionsItemSelected(aItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause so a later refreshTrackList can restore it.
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown. For track info it fills title, artist, album,
        // year, stream statistics and description, hides every section whose text is empty, and
        // restores the scroll.
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null ) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the view is laid out, so the restored
                        // offset has content to scroll into.
                        if ( scrollView != null ) {
                            // Restore the saved scroll position once laid out.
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
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // For the progress dialog this starts the fetch: live streams query listener
            // statistics unless their URI last failed, assets read tags from an opened file
            // descriptor, and other items use StreamInfoTask. Each path ends by removing this
            // dialog and showing the info dialog through the handler.
            final AudioItem item = gettingItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    if ( differsFromBadHtml(item.uri) ) {
                        gettingItem = item;
                        ListenerStatsTask.LoadCallback streamListener = new ListenerStatsTask.LoadCallback() {
                            @Override
                            public void onLoaded(ListenerStats info) {
                                // A null result fails the instanceof test and becomes
                                // ListenerStats.empty(), which showStreamInfo treats as no
                                // statistics.
                                showStreamInfo(item, info instanceof ListenerStats ? (ListenerStats) info : ListenerStats.empty());
                            }
                        };
                        ListenerStatsTask task = new ListenerStatsTask(streamListener);
                        streamInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI that failed before skips the network and shows the item with empty
                    // statistics.
                    showStreamInfo(item, ListenerStats.empty());
                    return;
                }
                gettingItem = item;
                TrackInfoCallback tagsListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Called when the tag task finishes; the dialog shows the item's own
                        // fields through showItemInfo on the handler.
                        streamInfoTask = null;
                        gettingItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showItemInfo(item);
                                }
                            });
                        }
                    }
                };
                if ( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask(tagsListener);
                    streamInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is non-empty; for
                        // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch ( IOException e ) {
                        // If the asset cannot be opened, the dialog still shows the item's own
                        // metadata.
                        e.printStackTrace();
                        streamInfoTask = null;
                        gettingItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showItemInfo(item);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(tagsListener);
                streamInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is just removed.
            if ( handler != null ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setAsSoundWithPermission and map to sound types 1, 2 and 4; a
        // denial or an empty result array does nothing. The pending request is cleared in every
        // case.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED a load with the one-day age, and any other status does nothing.
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Radio112744_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(86400000L);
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
        // Marks the instance as kept across a configuration change; onPause clears the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate. The scroll offset is read from the live view and
        // written only while the info dialog shows; otherwise onCreate falls back to 0.
        if ( gettingItem != null ) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        // Saving badHtml keeps the failed-URI shortcut across recreation.
        outState.putString("LastBad7Html", badHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the player type preference each time the screen becomes visible.
        playbackMethod = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBindRequested prevents a second bind before the connection
        // arrives, and onStop releases it.
        if ( ! serviceBound && ! serviceBindRequested ) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
            // travel with the bind intent.
            Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, and onStop unregisters and nulls it, so
        // repeated starts do not register twice.
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls if the service is already connected; otherwise onServiceConnected
        // does it.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist back to its file unless the manager is already saving or expanding
        // it.
        if ( playlistExpandable && ! Radio112744_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistFile();
        }

        if ( syncTask != null ) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Also unbinds when a bind was only requested, pairing each bindService call made from
        // onStart or playTrackAt.
        if ( serviceBound || serviceBindRequested ) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioReceiver != null ) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops cached views so the next start looks them up afresh, and hides the spinner.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color, leaving the controls as they are; the foreground color
        // then tints the controls through applyThemeColors.
        if ( backgroundColor != -1 ) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null ) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //===================================================================
    // Inner Class: SetRingtoneReceiver
    //
    // Receiver for broadcasts sent by the SetRingtoneService.
    //===================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the success and error broadcasts registered in onStart.
            String action = intent.getAction();
            if ( "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                // Currently unused.
            } else if ( "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action) ) {
                // Currently unused.
            }
        }
    }

    //===================================================================
    // Inner Class: PlaylistManagerReceiver
    //
    // Receiver for broadcasts sent by the playlist manager service.
    //===================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one, picking up the saved repeat mode and the
            // resolved shuffle mode.
            if ( "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Evaluated before playlist is replaced, so it compares the service's playlist
                // with the previous one: true when the service has none or the same playlist.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode comes from the saved REPEAT_MODE entry, defaulting to OFF; shuffle
                // comes from getPlaybackMode, read while playlist is still the old one so its
                // fallbacks see that playlist.
                String repeatName = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio112744_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // A loaded playlist starts with the saved repeat mode and the current shuffle
                    // mode, then is synced with the service, shown and saved back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    // The service then gets the new instance when it had no playlist or the
                    // previous one, even if syncWithServicePlaylist returned early.
                    if ( servicePlaylistMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Blinking resumes when the service is paused on this playlist.
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            } else if ( "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Loading the playlist file failed, so expand it from the resources.
                expandPlaylist();
            } else if ( "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as a load, except that no save request is sent here, since
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden even when no playlist arrived.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String repeatName = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expandedPlaylist = Radio112744_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if ( servicePlaylistMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ( "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Nothing to do.
            } else if ( "com.ixlevan.usaeasylistening.Radio112744.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs the
                // spinner hidden, while load and save errors leave the screen unchanged.
                String statusName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    //===================================================================
    // Inner Class: AudioCacheServiceReceiver
    //
    // Receiver for broadcasts sent by the cache manager service.
    //===================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //===================================================================
    // Inner Class: AudioServiceReceiver
    //
    // Receiver for broadcasts sent by the audio player service.
    //===================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist or either side is
            // missing.
            if ( ! isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch ( AudioService.PlaybackState.valueOf(stateName) ) {
                    // Preparing shows pause and zeroes the time before playback begins.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitleText( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track, so that message
                    // stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if ( statusText != null && ! statusText.equals( getString(R.string.no_track) ) ) {
                            // Only clear the track title text if it doesn't now say "No Track".
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates carry SEEK_POSITION, defaulting to 0 when absent.
            if ( "com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ( "com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while stopped unless the
                // title reads no_track, so a title cleared on stop stays empty.
                if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
                    if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals( getString(R.string.no_track) ) ) {
                        // Keep the cleared title while stopped.
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing here; ERROR shows its message in
            // the title when one is present.
            if ( ! "com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    //===================================================================
    // Inner Class: PlaylistSyncTask
    //
    // Syncs the cache state of the playlist items with the cache
    // directory and the playback state of the service.
    //===================================================================

    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read on the background thread; it must be set
         * before execute.
         */
        Radio112744 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both a playlist and the cache service; otherwise nothing changes and false is
            // returned.
            Playlist currentPlaylist = host.playlist;
            boolean changedCacheEntries = false;
            if ( currentPlaylist != null && host.audioCacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean syncEnabled = CacheSettings.isAutoDownloadEnabled();
                if ( host.audioService != null ) {
                    // sameTrack is true when the service plays this playlist; then the service's
                    // current item is the one to mark, otherwise each item is compared with
                    // AudioItem.empty().
                    boolean sameTrack = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = sameTrack ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for ( int i = 0; i < count && ! isCancelled(); i++ ) {
                        AudioItem item = host.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if ( host.audioCacheService.hasEntry(uri) ) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing, or set while caching is
                                // disabled, is cleared.
                                if ( cacheItem.downloaded ) {
                                    if ( ! (cacheEnabled && host.isCachedFilePresent(cacheItem.fileName)) ) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        changedCacheEntries = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( cacheEnabled && host.isCachedFilePresent(cacheItem.fileName) ) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheEntries = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // PLAYING or STREAMING entries that are no longer the current item
                                // become STOPPED.
                                if ( syncEnabled && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! sameTrack || ! isCurrentItem) ) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedCacheEntries = true;
                                }
                            }
                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused, and is left unchanged otherwise.
                            if ( sameTrack && isCurrentItem ) {
                                CacheItem.CacheState newState;
                                if ( host.audioService.isPlaying() ) {
                                    if ( host.audioService.isStreaming() ) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if ( ! host.audioService.isPaused() ) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(uri, newState);
                                changedCacheEntries = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flag repairs run.
                    int count = host.playlist.size();
                    for ( int i = 0; i < count && ! isCancelled(); i++ ) {
                        AudioItem item = host.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( host.audioCacheService.hasEntry(uri) ) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if ( cacheItem.downloaded ) {
                                    if ( cacheEnabled && host.isCachedFilePresent(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( cacheEnabled && host.isCachedFilePresent(cacheItem.fileName) ) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCacheEntries = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changedCacheEntries);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCacheEntries = (Boolean) result;
            // Redraws the list only after a run that finished uncancelled and changed entries.
            if ( ! isCancelled() && changedCacheEntries && host.recyclerView != null ) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the track info fetch handles without touching the dialogs.
     */
    void resetTrackInfo()  { streamInfoTask = null; gettingItem = null; }
    /**
     * Resets the info dialog's saved scroll offset to the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
