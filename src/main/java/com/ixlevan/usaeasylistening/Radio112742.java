/*
 * Shows a radio playlist in a RecyclerView where tracks can be played, downloaded, shared and
 * inspected, with playback done by AudioService, downloads by AudioCacheService, and playlist
 * loading, expanding and saving by Radio112742_PlaylistManager. onCreate either builds the
 * playlist from resource arrays or asks the manager to load it. That result comes back as a local
 * broadcast, which PlaylistManagerReceiver merges with the service's list before refreshList fills
 * the adapter. onStart binds the playback service and registers three receivers, and onStop undoes
 * both and saves the playlist. Auto-play runs in whichever of onServiceConnected or refreshList
 * first has both a playlist and a service.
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

/** Displays a list of audio tracks.<p/> */
public class Radio112742 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the activity's managed dialogs: showDialog and removeDialog take them, and
     * onCreateDialog and onPrepareDialog switch on them. DIALOG_GETTING_TRACK_INFO is the progress
     * dialog shown while info is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO     = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onActivityResult matches this code to know that the system write-settings screen has closed,
     * and then resumes the saved ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;      // Request code used when asking for the WRITE_SETTINGS permission

    /**
     * Each value serves both as the requestPermissions request code and as the value kept in
     * permissionRequestCode. handleStoragePermission and onRequestPermissionsResult map 1, 2 and 3
     * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_PERMISSION  = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION     = 3;

    // Values for menuItem.setGroupId()
    private static final int RINGTONE_GROUP        = 1;
    /**
     * Context menu items carry the track position as their item id, so onContextItemSelected reads
     * the position from getItemId and picks the action from the group id.
     */
    private static final int NOTIFICATION_GROUP    = 2;
    private static final int ALARM_GROUP           = 3;
    private static final int SHARE_GROUP           = 4;
    private static final int TRACK_INFO_GROUP      = 6;
    /**
     * Handled by the switch in onContextItemSelected; PLAY_GROUP and INFO_GROUP share one branch
     * that plays the track.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP        = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP            = 14;
    private static final int INFO_GROUP            = 15;
    private static final int PAUSE_GROUP           = 16;
    private static final int STOP_GROUP            = 17;
    private static final int RESET_GROUP           = 18;
    private static final int DELETE_LOCAL_GROUP    = 19;

    /**
     * Written to audioService.playerType whenever this activity hands its playlist to the service,
     * and sent as the PLAYER_TYPE extra on play and start intents.
     */
    private static final int PLAYER_TYPE = 3;                   // Player type passed to the AudioService

    /**
     * Background color of the playback controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that color is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is absent, so
     * onSaveInstanceState can store it and onCreate can put it back. It is also compared with the
     * no_track string before the title is blanked.
     */
    private String statusText;
    private AudioService audioService;                          // AudioService providing playback
    private AudioServiceReceiver audioServiceReceiver;          // Receives audio service status broadcasts
    private boolean cacheServiceBound;                          // True when cache service is bound to this activity
    private AudioCacheService audioCacheService;                // AudioCacheService providing downloads
    private SetRingtoneReceiver setRingtoneReceiver;            // Receives ringtone-set status broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;    // Receives playlist update broadcasts
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled before each item, so cancelling
     * ends a pass early.
     */
    private AudioCacheSyncTask cacheSyncTask;
    private View trackInfoView;                                 // View shown when track info is being shown
    int trackInfoScrollY;                                       // Saved scroll state of the track info dialog
    /**
     * These six strings hold what the track info dialog displays. setTrackInfo or the
     * TrackInfoCallback in onPrepareDialog fill them, and onPrepareDialog reads them.
     * onSaveInstanceState and onCreate carry them across recreation, so a showing dialog comes
     * back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing
     * DIALOG_GETTING_TRACK_INFO, and onPrepareDialog starts the fetch from it. It is cleared when
     * the result is shown, when the progress dialog is cancelled during a fetch, or when the
     * activity is destroyed. It is saved as a parcelable, so a fetch that was in progress starts
     * again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;                                // Background task getting track info
    /** Stream whose track info could not be read */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager: it is loaded in onCreate, reloaded or expanded again in onRestart,
     * and saved in onStop. Otherwise onCreate builds it in place.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;                            // True when we should play when service is bound
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;                           // True if retaining instance for configuration change
    /**
     * Assigned in onCreate. refreshList checks it for null, but playTrack, onClick and the
     * receivers call getAdapter on it directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;                           // Refresh menu item (if present, to start/stop animation)
    private boolean refreshProgressPending;                     // True when progress animation should be showing but refreshMenuItem isn't ready
    private boolean needRefreshAction;                          // True when refresh action should be available
    boolean showingTrackInfo;                                   // True if the track info dialog is showing
    /**
     * Replaced with the manager's list whenever PlaylistManagerReceiver gets a loaded or expanded
     * playlist. In onServiceConnected it is replaced with the service's own instance when both
     * hold the same playlist, so the activity and the service then work on one object.
     */
    private Playlist playlist;                                  // Current playlist
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheClient;
    /**
     * The views below are looked up with findViewById the first time they are needed. onStop sets
     * trackTitleView and seekBar back to null, so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;           // Current time view
    private TextView trackTitleView;            // Current track title view
    private ImageButton playButton;             // Play button if present
    private ImageButton pauseButton;            // Pause button if present
    private ImageButton stopButton;             // Stop button if present
    /**
     * -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultId, and the share
     * actions pass it to StationNames.getName for the fallback message.
     */
    int accentColor = -1;
    private int permissionRequestCode = -1;                     // Current permission request code, or -1 if none
    private int permissionTrackIndex = -1;                      // Current permission request track index, or -1 if none
    /** Type of player to use when playing episodes */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;                                // Toast message currently being shown; reused

    /**
     * Overwritten by applyThemeColor, which onCreate calls. If applyThemeColor is called with -1
     * and no toolbar theme resource is found, the current value stays and is the tint the controls
     * get.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;

    /**
     * These two flags work as a pair. serviceBindRequested is set before bindService, so onStart
     * does not bind a second time while the connection is pending. onStop unbinds when either flag
     * is set and then clears both.
     */
    private boolean serviceBound = false;                      // True when service is bound to this activity
    private boolean serviceBindRequested = false;              // True after service bind requested
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;                   // True if ring tone is allowed
    private boolean notificationSoundAllowed = false;          // True if notification sound is allowed
    private boolean alarmSoundAllowed = false;                 // True if alarm sound is allowed
    private boolean shareAllowed = true;                       // True if share is allowed
    private boolean showShareAction = true;                    // True if Share action in the Toolbar should be shown

    /**
     * Flipped by every BlinkTimer tick; it holds the visibility that the next tick will apply.
     */
    private boolean blinkVisible = false;                      // Blink state if blinking
    private final Handler handler = new Handler();             // Used to post Runnables to main thread
    private int displayRotation = -1;                          // Current rotation of display (one of Surface.ROTATION_*)
    /**
     * Read from the AutoPlayTrack extra only on a fresh launch. Whichever of onServiceConnected or
     * refreshList first has both a playlist and a service consumes it and sets it back to -1. It
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;                            // When >= 0, track to auto play

    /** Callbacks for service binding  */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bindService call from onStart or playTrack connects. The UI is refreshed
        // first, then the playlists are reconciled. If the service already holds a non-empty list
        // that is the same playlist, this activity adopts the service's instance; if the service
        // holds none, it is given ours. Finally any pending auto-play is carried out once and its
        // flags are cleared.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef; every later use of
            // audioService in this method checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws the current position, title and play or pause state right away;
            // updatePlaybackUi does nothing unless the service is playing this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Playback was paused, start blinking Pause button
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A list with zero items counts as no playlist, so an empty service list is
                // replaced by ours.
                if (p != null && p.size() != 0) {
                    // Service has a playlist; if it's the same as ours, use the service's instance
                    if (playlist.isSamePlaylist(p)) {
                        // From here the activity and the service share one Playlist object, and
                        // the adapter is pointed at that same object.
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        // Update the adapter's playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // Service doesn't have a playlist; give it the one we just created
                    audioService.setPlaylist(playlist);
                    // setAutoPlay(false) is called in both branches; playback here starts only
                    // through the autoPlayTrack and autoPlayPending checks below.
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so this reads as "stopped, or paused on a different
                // playlist". For example, a service paused on this same playlist gives false, so
                // coming back to the screen does not restart a track the user paused; a service
                // paused on another list gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // autoPlayTrack from the launching intent wins over autoPlayPending. Both are
                // cleared whether or not playback started, so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Set only on a fresh launch that did not come from the notification; plays the
                // first track.
                if (autoPlayPending) {
                    // Start playing the first track
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; onStop still calls unbindService, because
        // serviceBindRequested stays set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it points the service at the shared
     * "audio_cache.dat" file and then calls mergeAndDelete with this activity's own
     * "Radio112742_cache.dat" file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112742_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // Blink timer used to blink the current time when paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view and then flips blinkVisible, so with the
        // initial false the first tick hides the view. stopBlink stops the timer and forces the
        // view back to VISIBLE.
        @Override
        public final void run() {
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
     * Refreshes the position once a second while the service plays. Each run reads getPosition and
     * updates the seek bar, if there is one, and the time text. It then posts itself again after
     * 1000 ms only while isPlaying is true, so it stops by itself on pause or stop. A position of
     * -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int time;
            if (audioService != null) {
                if (seekBar != null) {
                    time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    // If still playing, schedule progress to be updated again in a short time
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                    // Returning here keeps the seek-bar path and the time-view path from both
                    // rescheduling, which would run the refresh twice per second.
                    return;
                }
                time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }
                // timeCurrentView was looked up by setTimeText just above, so the next run is
                // posted on that view.
                if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Return a message text describing the given track for use in a share message.
     *
     * @param item AudioItem to get description for.
     * @return String containing item's description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        boolean combining;
        boolean none;

        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String v1 = item.artist;
                String v2 = item.album;
                String v3 = item.year;
                combining = v1 != null && v1.length() > 0;
                none = v2 != null && v2.length() > 0;
                boolean last = v3 != null && v3.length() > 0;
                // Builds "title (artist, album, year)", leaving out empty parts and their commas.
                // Example: title "Morning Show", artist "Band", album "Live" and an empty year
                // give "Morning Show (Band, Live)". With all three parts empty, no parentheses are
                // added.
                if (combining || none || last) {
                    description += " (";
                    if (combining) {
                        description += v1;
                        if (none) {
                            description += ", " + v2;
                        }
                        if (last) {
                            description += ", " + v3;
                        }
                    } else if (none) {
                        description += v2;
                        if (last) {
                            description += ", " + v3;
                        }
                    } else if (last) {
                        description += v3;
                    }
                    description += ")";
                }
                // Only titled items get their uri appended, after a space, and only when isRemote
                // is true. For an untitled item the uri becomes the whole text, whether the item
                // is remote or not.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() == 0) description = "";
            }
        }
        // The result is wrapped in R.string.listening_to; with no text left, such as for a null
        // item, "" is returned.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound, after
     * write-settings access is allowed. The permission id and track position are saved in fields
     * first, because the answer arrives later, in onRequestPermissionsResult or through the
     * rationale dialog. If storage permission is already granted, the sound is set at once and the
     * fields are cleared. Otherwise the permission is requested, behind a rationale dialog when
     * the platform says one should be shown.
     */
    private void handleStoragePermission(int permissionID, int position) {
        String message;
        DialogInterface.OnClickListener onClickListener = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        // Save permission request ID and track array index
        permissionRequestCode = permissionID;
        permissionTrackIndex = position;

        // Check if permission already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted; check if reason should be displayed to user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);

                // Both dialog buttons share this listener. Only OK goes on to request the
                // permission; Cancel and any other button drop the saved request.
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the saved field rather than the parameter, so the request
                                // code that onRequestPermissionsResult receives is whichever
                                // request is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Radio112742.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Cancelling the dialog without a button, for example with Back, drops the saved
                // request just as Cancel does.
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                // Show prompt
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionID);
            }
        } else {
            // Permission granted; set ringtone
            switch (permissionID) {
                case RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The saved request is cleared once the sound is set. It is also cleared for an
            // unknown permissionID, which the default branch ignores.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the MAX_AGE extra. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED (which triggers expandPlaylist) or as ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.LOAD", null, this, Radio112742_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112742_playlist.json");
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // Max age in milliseconds
        this.startService(serviceIntent);
    }

    /** Show the track info dialog for the given item on the main thread. */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing these first means the progress dialog's cancel listener has nothing left to
        // cancel, and onSaveInstanceState stores no pending request for an answer that is already
        // in hand.
        trackInfoTask = null;
        pendingItem = null;
        // The dialog work is posted to the handler, so it runs on the handler's thread even when
        // this method is called from a task callback.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(item, stats);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // stats is compared by reference with ListenerStats.empty(). When it matches or is
                // null, the uri is remembered, so isNewTrack makes the next request for this
                // stream skip the fetch.
                if (stats == null || stats == ListenerStats.empty()) lastBadHtml = item.uri;
            }
        });
    }

    /** Set the current shuffle mode.<p/>
     *
     * In addition to setting the playlist field if not null, the AudioService's playlist is set if not null, and the mode is saved
     * in preferences.<p/>
     *
     * @param mode Shuffle mode to set.<p/>
     * @param toastText Text to include in Toast. May be null or empty to not show a Toast.<p/>
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist p;
        SharedPreferences preferences;

        // Update playlists
        if (playlist != null) playlist.shuffleMode = mode;
        // The service's playlist can be a different object from ours, so both are updated.
        p = audioService != null? audioService.getPlaylist() : null;
        if (p != null) p.shuffleMode = mode;

        // Save in preferences
        preferences = getAudioPreferences();
        // currentShuffleMode reads "PLAYLIST_MODE" first, so once it is saved it wins over the
        // playlist's own mode in later reads. commit writes synchronously.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Let user know about change
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service, on the playlist and in the "REPEAT_MODE" preference,
     * which savedRepeatMode reads when a loaded or expanded playlist arrives. A toast shows only
     * for non-empty toastText, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        SharedPreferences preferences;

        // Update player, playlist and preferences
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Let user know about change
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /** Fill in the track info fields from the given item and stream statistics. */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        // Non-empty stats are formatted into the title and the stream section. Otherwise the title
        // is the item's own and the stream section is empty, which makes onPrepareDialog hide it.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // The stream's song title, when present, goes under the item title after a blank line.
            // Example: item "City Radio" and song "Blue Sky" give "City Radio", an empty line,
            // then "Blue Sky".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // Five lines joined with the line separator: online or offline status (online when
            // status is not 0), current and unique listeners, peak listeners, maximum listeners,
            // and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are cleared so a previous track's values do not show; with these
        // empty, onPrepareDialog hides those sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds and shows a two-button dialog. The same click listener receives both buttons and
     * tells them apart by id, and the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,onClickListener)
                .setNegativeButton(android.R.string.cancel,onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }

    private void updateControls(boolean playing) {
        // A playing service counts only when it is playing this playlist; if another list is
        // playing, Play stays visible and Pause stays hidden.
        boolean imPlaying = playing && isPlayingCurrentPlaylist();

        // If the player is playing, show the Pause button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (imPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (imPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /** Return true if the cached file exists on storage. */
    private boolean isInCache(String fileName) {
        // False without a bound cache service, or for a null or empty name. The File.exists check
        // touches storage, and AudioCacheSyncTask calls this method from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewTrack(String url) {
        // A null url counts as not new, so onPrepareDialog shows empty stats instead of fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when canWriteSettings is false. It saves the permission id
     * and track position, then asks the user to open the system screen for modifying system
     * settings. onActivityResult continues from there with WRITE_SETTINGS_REQUEST and, if writing
     * is now allowed, calls handleStoragePermission with the saved values.
     */
    private void requestWriteSettingsPermission(int permissionID, int position) {
        String message;
        DialogInterface.OnClickListener onClickListener = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        // Save permission request ID and track array index
        permissionRequestCode = permissionID;
        permissionTrackIndex = position;

        message = getString(R.string.write_settings_permission_request);

        onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;

                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel button
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the system screen for modifying system settings
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here, so it must match this app's
                        // package for the settings screen to open for the right app.
                        intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        // Show prompt
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /** Give the loaded playlist to the service, keeping the service's current track if it plays the same list. */
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place in it. If the service
        // has no playlist, newPlaylist is simply given to it. If the service's list is neither
        // equal to the playlist field nor the same playlist as newPlaylist, the service keeps its
        // own list. Otherwise the service's current track is located in newPlaylist, the playback
        // state is copied onto it, and it becomes the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one. When they are equal, the index search is
                // skipped and only the state copy below is done.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first with
                    // indexOf and then with indexOfUri. Example: an index of -1 and a playing item
                    // whose uri sits at position 2 of newPlaylist give index 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the same play, pause or
                // stop state as the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it; null or empty messages show nothing.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Apply the given theme color to the player controls.<p/>
     *
     * A value of -1 means the color is taken from the toolbar theme.<p/>
     *
     * @param themeColor The theme color to apply.<p/>
     */
    private void applyThemeColor(int themeColor) {
        // -1 asks for the toolbar theme's text color. When the theme resource cannot be found, the
        // current themeColor is kept.
        if (themeColor == -1) {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        // themeTextColor starts as themeColor and becomes the theme's secondary color for it when
        // a toolbar theme exists.
        themeTextColor = this.themeColor;
        int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            themeTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResource), this.themeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and paints all of it in the theme color.
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.themeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in order, and each failure shows a long toast. External storage must be
     * mounted, there must be a playlist and an item at position, and the item must not be a live
     * stream. A ringtone, unlike a notification or alarm sound, also needs a device with phone
     * service. When all checks pass, SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String message;
        AudioItem item;
        Intent intent;

        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state builds the error
        // text, so a null message means storage is usable.
        message = "mounted".equals(Environment.getExternalStorageState())? null: getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
        if (message == null) {
            if (playlist != null) {
                item = playlist.isValidIndex(position)? playlist.getItem(position): null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Non-stream item; start SetRingtoneService to set it
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work as a started service; its result
                            // arrives as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; if there is no such view, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)  timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Plays the track at position by sending the service's play action with TRACK_INDEX. Nothing
     * is sent until the adapter exists, has an item at that position, and the service is known.
     * Auto-play therefore works only after refreshList has run and the service has connected.
     */
    private void playTrack(int position) {
        AudioListAdapter adapter;
        Intent intent;

        // Make the playlist's current track the one being played
        if (playlist != null) playlist.setCurrentIndex(position);
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // startService delivers the play request even while a bind is still pending.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
            startService(intent);
            // updatePlaybackUi sets the title only when trackTitleView is null, so clearing it
            // here makes the title follow the new track.
            trackTitleView = null;
            // Without a binding the UI would not follow playback. The same intent is used to bind,
            // and onServiceConnected then updates the UI.
            if (!serviceBound) {
                // Not bound to service; bind so the UI gets updated
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Set the text displayed in the player's track title view.
     *
     * @param text Text to set.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text survives recreation
        // through onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private Playlist.RepeatMode savedRepeatMode() {
        String modeName = getAudioPreferences().getString("REPEAT_MODE", null);
        // Defaults to OFF. A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Label used in the toasts of setRingtone. Only the three RingtoneManager types used in this
     * class are accepted; any other value throws.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the track resource arrays into a playlist and to save it
     * afterwards. The expander's playlist is set as the manager's current playlist first, and the
     * arrays are passed as resource ids. The refresh animation starts here and stops when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112742_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112742/radio_playlist_485542_504518_112742";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        // Repeat mode starts as OFF; PlaylistManagerReceiver replaces it with savedRepeatMode once
        // the expanded list comes back.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112742_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112742_track_files);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112742_track_titles);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112742_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112742_track_types);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112742_playlist.json");
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        startRefreshAnimation();
    }

    /** Set the playlist into the list adapter, restore the scroll position and auto-play if requested. */
    private void refreshList() {
        // Puts the playlist into the adapter, scrolls to the saved position, then runs any pending
        // auto-play. Nothing is done without a RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112742));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" in this activity's own preferences is written by savePlaybackState on pause
        // and on refresh; when nothing was saved, 0 scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
        // paused on a different playlist. autoPlayTrack is tried first, and in both cases
        // autoPlayPending ends up false, so nothing auto-plays twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file with a fixed name that holds PLAYLIST_MODE and REPEAT_MODE. Unlike
     * getPreferences, which is named after this activity class, it is not tied to this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Return the current shuffle mode.<p/>
     *
     * @return Current shuffle mode as a Playlist.ShuffleMode value.<p/>
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Lookup order is the saved preference, then the playlist field, then the service, then
        // SEQUENTIAL. Example: with no preference and no playlist yet, a bound service in SHUFFLE
        // gives SHUFFLE. A saved name that is not a ShuffleMode constant makes valueOf throw.
        String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (shuffleMode == null) {
            // Get playlist's shuffle mode or service's shuffle mode
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Save the current playback state.<p/>
     *
     * Saves the list's current scroll position and, if there is a playlist, its player state and current track.<p/>
     */
    private void savePlaybackState() {
        int index;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {

            // Save the current scroll position
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // shown, as with an empty list; 0 is stored in that case.
            if (index == RecyclerView.NO_POSITION) index = 0;
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must not be null here, because name() is called on it;
                        // currentTrack may be stored as -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Return true if playing the current playlist in the service.<p/>
     *
     * @return True if playing the current playlist in the service, false if not.<p/>
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either object is missing; isSamePlaylist decides whether the two playlist
        // objects stand for the same list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the view to VISIBLE after stopping, so the time is not left hidden in the middle of a
     * blink. Does nothing until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WRITE_SETTINGS needs the user's approval only from API 23 (M) on; below that it always
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm;
        boolean hasService = true;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
        // phone.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // We have a telephony manager and there's no phone
            hasService = false;
        }
        return hasService;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. If the menu item does not
     * exist yet, refreshProgressPending records the request and onCreateOptionsMenu starts the
     * animation once the item exists. The flag is saved across recreation.
     */
    private void startRefreshAnimation() {
        // Start the refresh animation; if the menu item isn't ready yet it'll get started when it's added
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Resets the seek bar to 0 and the time text to "0:00"; this is the only place seekBar is
     * looked up.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /** Stop the refresh animation that shows that an action is in progress.<p/> */
    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and always clears the pending flag, so a
        // stopped animation is not restarted by the next onCreateOptionsMenu.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }

    /**
     * Shows the service's state only while it plays this playlist: the title (only if the title
     * view has not been looked up yet), the position text, a progress refresh one second later
     * while playing, and the play and pause buttons.
     */
    private void updatePlaybackUi() {
        int time;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Show current play state
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                // A getPosition result of -1 shows "0:00".
                time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                // If playing, start updating the progress
                if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000L);
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /** Save the current playlist.<p/>
     *
     * The current playlist is passed to the Radio112742_PlaylistManager class, where it is saved.<p/>
     */
    void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent is sent, since the intent carries only the file name. The manager reports
        // back with PLAYLIST_SAVED or ERROR.
        Intent serviceIntent = new Intent("com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.action.SAVE", null, this, Radio112742_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112742_playlist.json");
        Radio112742_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    private void startBlink() {
        if (blinkController != null) blinkController.start();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu, and every entry uses the position as its item id for
        // onContextItemSelected. A null item gets the generic title and no Track Info entry. The
        // ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112742_activity_title);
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
     * Parent class names come from the string array resource activity_000_classes.
     */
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a request is saved, the storage permission step runs next;
        // otherwise the saved request is dropped. super is called for every request code.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    // User allowed WRITE_SETTINGS: repeat storage permission request
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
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
        Intent intent;
        int viewID;

        // Null views are ignored; each button id below maps to one service action or one local
        // change.
        if (view == null) return;

        viewID = view.getId();
        if (viewID == R.id.play) {
            if (audioService == null) return;
            // Play hands the current playlist to the service with its current index (0 without a
            // playlist) and the player type, so playback starts at the playlist's current track.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (viewID == R.id.pause) {
            if (audioService == null) return;

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewID == R.id.stop) {
            if (audioService == null) return;

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewID == R.id.prev) {
            // Previous and Next go to the service only when it is playing this playlist. Otherwise
            // they just move the playlist's current index and redraw the rows, and without a
            // playlist they show an error.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from currentShuffleMode, and
            // reports the new state in a toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with no
            // playlist the mode reads as OFF, so a tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The item id is the track position set in onCreateItemContextMenu; items with id -1 are
        // passed to super.
        if (position != -1) {
            int groupID = item.getGroupId();
            Intent intent;

            // Track info shows the progress dialog; onPrepareDialog then starts the fetch for
            // pendingItem, and the result replaces the progress dialog with DIALOG_TRACK_INFO.
            if (groupID == TRACK_INFO_GROUP) {
                // Go To Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Every handled group returns true inside the switch, except where a branch ends with
            // break. The analytics calls after the switch therefore run only for a started
            // download-and-play and for PLAY_GROUP and INFO_GROUP.
            switch (groupID) {
                case RINGTONE_GROUP:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Ringtone, notification and alarm first need write-settings access and
                        // then storage permission. Both steps save the type and position, so the
                        // flow can continue in later callbacks.
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION, position);
                        }
                    }
                    return true;

                case NOTIFICATION_GROUP:
                    // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                        }
                    }
                    return true;

                case ALARM_GROUP:
                    // Alarm
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, position);
                        }
                    }
                    return true;

                case SHARE_GROUP:
                    // Share link to selected track
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        String message;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                // describeTrack returns "" for an item with neither title nor uri;
                                // the share then names the station instead.
                                if (message.length() == 0) message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;

                case DOWNLOAD_AND_PLAY_GROUP:
                    // Download the track, then play it
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded; any
                        // other item ends at the return below.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate, since the
                            // system reuses a PendingIntent whose request code and intent match,
                            // ignoring extras.
                            int requestCode = RequestCodes.next();
                            Playlist p = this.playlist;
                            String title = audioItem.title;
                            // The play intent carries what the service needs to start this track
                            // after the download: index, player type, playlist id, the manager's
                            // action prefix, the title, and a PendingIntent for the manager's load
                            // intent.
                            Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (p != null) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112742_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio112742_PlaylistManager.createLoadIntent(this, "Radio112742_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent carrying the same pending play
                                // intent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                // break leads to the analytics calls after the switch; when
                                // getService returns null, an error toast is shown instead.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                case DOWNLOAD_GROUP:
                    // Download the track
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set to false starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                case CANCEL_DOWNLOAD_GROUP:
                    // Cancel download
                    if (this.playlist != null && audioCacheService != null) {
                        // Cancelling needs a bound cache service; without one, nothing happens.
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                case PLAY_GROUP:
                case INFO_GROUP:
                    // Play
                    playTrack(position);
                    break;

                case PAUSE_GROUP:
                    // Pause and Stop act only when the service is playing this playlist and
                    // position is its current track, so the menus of other rows do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case STOP_GROUP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Stop
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case RESET_GROUP:
                    // Reset stops playback when position is the current track of the service's
                    // playlist, and sets the saved progress of that uri to 0 in the cache. Rows
                    // are redrawn when playback was stopped or when a cache service was there to
                    // record the progress.
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Stop the current track
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            // Set its progress to 0
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                case DELETE_LOCAL_GROUP:
                    // Delete the downloaded copy
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Same pattern as the downloads: a bound cache service deletes
                            // directly; otherwise a DELETE intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only through break.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: toolbar title, the controls from the ViewStub, button
        // listeners, the RecyclerView, saved state, auto-play flags, and then the playlist. The
        // playlist is loaded through the manager when it is expandable and is otherwise built from
        // resources at once.
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112742_activity_title);
        // The music_controls stub is inflated with radio_controls. setInflatedId(View.NO_ID) keeps
        // the inflated layout's own id instead of replacing it. Play, Pause and Stop are found in
        // it below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // There is no null check, so the layout set by setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = StationNames.getDefaultId(this);

        boolean gettingTrackInfo;
        // Saved state restores the track info dialog data, the remembered failed stream, the
        // status text and the refresh flags written by onSaveInstanceState; the key strings on
        // both sides must match.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress; gettingTrackInfo then also sets
            // the playlist load below to max age 0.
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Check if play should be auto-started
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // fromNotification marks a launch from the notification, which turns off first-track
            // auto-play below.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is set only on a fresh launch that did not come from the notification.
        // The AutoPlayTrack extra is read from the intent only on a fresh launch.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, the playlist is loaded or built now. When it is already
        // loading or expanding, its result arrives as a broadcast, so only the flags and the
        // animation are set here.
        if (!Radio112742_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112742_track_types, R.array.Radio112742_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Playlist is expandable: load the saved playlist; a max age of zero is used when restoring track info
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // maxAge is 86400000 ms (24 hours) normally, and 0 while track info is showing or
                // being fetched.
                loadPlaylist(maxAge);

            } else {
                // Playlist is not expandable
                Playlist.PlaylistExpander expander  = new Playlist.PlaylistExpander(this);
                // Non-expandable: the tracks come straight from the four resource arrays, and
                // refreshList shows them without the manager.
                expander.path = "Radio112742/radio_playlist_485542_504518_112742";
                expander = expander.addTracks(this, R.array.Radio112742_track_files, R.array.Radio112742_track_titles, R.array.Radio112742_track_descriptions, R.array.Radio112742_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                this.refreshList();
            }
        } else {
            // On recreation the saved flags are kept instead of being computed again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112742_track_types, R.array.Radio112742_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio112742_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, and onPrepareDialog runs before
        // each show. The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll position.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // and onSaveInstanceState check.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates a fresh one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem item;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When showShareAction is set, the share item always shows as an action with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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
        // Refresh is kept only when needRefreshAction is set, which onCreate ties to
        // playlistExpandable. Keeping the item lets startRefreshAnimation work, and a request made
        // before the menu existed is started now.
        if (needRefreshAction) {
            // Show Refresh as an action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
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
        // Cancels any running info task, drops the pending item, and stops the blink timer so it
        // no longer changes the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkController != null) blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sharingIntent;
        String message;
        AudioItem trackItem;
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handled items return true; anything else goes to super, and super's result is returned.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                // Expand the playlist in the background service
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The three repeat entries act only when there is a playlist, and they show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share text is taken in this order: the service's now-playing text (unless it is the
            // no_track string) plus the uri of its item when that item is remote; else
            // describeTrack of the playlist's current item; else the station name. Example:
            // now-playing "Blue Sky" on a remote item gives the listening_to text, a space, then
            // its uri.
            case R.id.share:
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (message.length() > 0) message += ' ';
                        message += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so super also receives them after the mode
            // is set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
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
        // Scroll and playback state are saved on every pause, so the list position is stored
        // before the activity can be stopped or destroyed.
        super.onPause();
        // Save playback state
        savePlaybackState();

        // Clear the retained instance state
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, line and text are shown only when its
        // string is non-empty. For the progress dialog, this is where the fetch starts, because
        // this method runs on every showDialog for that id.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                // The title section always shows, with track_has_no_title when the title is empty.
                if (trackInfoView != null) {
                    View dialogTitle;
                    View divider;
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    dialogTitle = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    dialogTitle = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    dialogTitle = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    dialogTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    dialogTitle = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the ScrollView knows its content height.
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch by item type: live streams get listener stats, assets are read from
            // the app's assets, and other items are read from their uri. Each path hands its
            // result to showTrackInfo, to the callback below, or to a posted runnable, and each of
            // these replaces the progress dialog with DIALOG_TRACK_INFO.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Network stream; get its stream statistics unless it gave a bad response before
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        ListenerStatsTask.LoadCallback streamCallback = new ListenerStatsTask.LoadCallback() {
                            @Override
                            public void onLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // The task is kept in trackInfoTask so that the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        ListenerStatsTask task = new ListenerStatsTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose stats failed before is not fetched again; it is shown with
                    // empty stats, which hides the stream section.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives null fields, so the title falls back to the item's own
                        // and the artist, album and year sections stay hidden.
                        String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset files are opened at folder/name inside the assets, or at the bare name
                // when the playlist has no folder. Example: folder "tracks" and uri "intro.mp3"
                // open "tracks/intro.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still shows, with only the
                        // item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setTrackInfo(item, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed;
            // the removal is posted rather than done inside onPrepareDialog.
            if (handler != null) handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the track index saved before the request. A denied result, or an empty grantResults
        // from an interrupted request, sets nothing. Other codes go to super, and the saved pair
        // is cleared in every case.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager. An EXPANDED status runs the expansion
        // again, and a SAVED status loads the saved file with the 24-hour max age; other statuses
        // leave the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check the playlist manager's status
            PlaylistStatus status = Radio112742_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // The flag is cleared again by onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        View trackInfo;

        // The keys written here are the ones onCreate reads; renaming a key on only one side
        // silently loses that value.
        super.onSaveInstanceState(savedInstanceState);

        // Save any pending track info request
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save any showing dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog's ScrollView only while the dialog is
        // showing; otherwise it is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfo != null) {
                trackInfoScrollY = trackInfo.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save other settings
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Not bound to service; bind so the UI can follow playback
        if (!serviceBound && !serviceBindRequested) {
            // Binding happens at most once per start, and the START action and player type travel
            // in the binding intent. onServiceConnected takes over from there.
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceiver to receive media player status changes.
        if (audioServiceReceiver == null)  {
            // Each receiver is registered only when its field is null. onStop unregisters the
            // receivers and clears the fields, so each start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register receiver to receive SetRingtoneService state changes
        if (setRingtoneReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register receiver to receive Radio112742_PlaylistManager state changes
        if (playlistManagerReceiver == null)  {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from audioService when it is already set; before the first
        // connection it is null and nothing changes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio112742_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // The sync task's loop stops at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called even when a bind was only requested, because bindService
        // registered the connection at that point.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The views are looked up again on next use. The refresh animation is stopped and its
        // pending flag cleared, because no broadcast can stop it while the receiver is
        // unregistered.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color and leaves the background as it is. The text color is applied
        // to the controls either way, where -1 again means the toolbar theme's color.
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives set ringtone service status change broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives Radio112742_PlaylistManager status change broadcasts to load, expand and save playlist
     *  data, and update user interface<p/>
     *
     * The following broadcasts can be received:<ul>
     * <li>PLAYLIST_LOADED: Playlist was successfully loaded<p/>
     * <li>PLAYLIST_NOT_LOADED: Playlist wasn't loaded, so request expansion<p/>
     * <li>PLAYLIST_SAVED: Playlist was successfully saved<p/>
     * <li>PLAYLIST_EXPANDED: Playlist was successfully expanded<p/>
     * <li>ERROR: One of the above tasks failed<p/>
     * </ul>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * These must match the action strings the playlist manager broadcasts; onStart builds its
         * filter from them.
         */
        private static final String PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ERROR = "com.ixlevan.usaeasylistening.Radio112742.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // Each action is compared in turn; PLAYLIST_SAVED and unknown actions do nothing.
            action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist p;
                boolean switchServicePlaylist = false;

                // Decided before the field is replaced. The service takes the new list when it
                // holds none or holds this same playlist, so a service playing some other list is
                // left alone.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchServicePlaylist = true;
                }

                // Get repeat and shuffle mode before taking the loaded playlist
                repeatMode = savedRepeatMode();
                // Read before the field changes, because currentShuffleMode falls back to the
                // playlist field when no preference is saved.
                shuffleMode = currentShuffleMode();

                // Set the retrieved playlist and update the UI
                p = Radio112742_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged. Otherwise the
                // loaded list gets the saved repeat mode and the current shuffle mode instead of
                // the values it was saved with.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist keeps the service's current track, refreshList shows the rows
                    // and runs any pending auto-play, and savePlaylist writes the merged list back
                    // through the manager.
                    mergePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // audioService is not null here, because switchServicePlaylist can only be
                    // true with a service.
                    if (switchServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    // A service paused on this list starts the blink after the list changes.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Playback was paused, start blinking
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist, so ask the background service to expand it
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, since the expand request
                // already asked the manager to save; the refresh animation stops whether or not a
                // playlist came back.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist p;
                boolean switchServicePlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchServicePlaylist = true;
                }

                // Get repeat and shuffle mode before taking the expanded playlist
                repeatMode = savedRepeatMode();
                shuffleMode = currentShuffleMode();
                p = Radio112742_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();

                    if (switchServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            } else if (!PLAYLIST_SAVED.equals(action) && ERROR.equals(action)) {
                String status;

                // The STATUS extra names a PlaylistStatus constant. Only an expansion error stops
                // the refresh animation, and load and save errors are ignored. A name that is not
                // a constant makes valueOf throw.
                status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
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
     * Receives service status change broadcasts to update the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int time;

            // Actions come from AudioService. Every action is ignored unless the service is
            // playing this playlist, which also covers a null service.
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant. Preparing shows the new title
                // and clears the progress; Stopped resets the progress and blanks a real title;
                // Playing refreshes the UI; Paused shows Play and starts blinking. Preparing,
                // Stopped and Playing stop the blink.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        // The title is blanked only when it holds real track text, so the no_track
                        // string stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;

                    case Paused:
                        updateControls(false);
                        // Start blinking
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Update list to show the current play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change, so each row shows the current play
                // state.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in SEEK_POSITION, defaulting to 0, and updates the seek bar
                // when there is one, as well as the time text.
                if (seekBar != null) {
                    time = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    time = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. Real text is blanked instead when the
                // service is already stopped and the title currently shows a track.
                if (text != null && text.length() != 0) {
                    // If the service has stopped, clear the title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title area; TRACK_CHANGED is not
                // acted on.
                String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the audio cache's item states in line with the playlist and the player. */
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist and
         * services without a null check.
         */
        Radio112742 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // One pass over the playlist that brings the cache entries in line with storage and
            // playback, and returns whether anything changed, so onPostExecute redraws rows only
            // then. With the playback service it also starts queued downloads and sets each
            // entry's play state; without it, only the downloaded flags are fixed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both CacheSettings values are read once per pass, so a settings change takes
                // effect on the next pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared in place of the
                    // service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Example: an entry marked downloaded whose file is gone gets its flag
                            // cleared. An entry in the DOWNLOADED state without the flag gets the
                            // flag when its file exists, or is set back to NONE when the file is
                            // missing.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isInCache(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isInCache(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cache item fetched above, before this
                                // pass's own updates. Queued items are downloaded only with
                                // auto-download on, and only if they are downloadable and not live
                                // streams. PLAYING or STREAMING entries that are not the service's
                                // current track of this list become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state continue skips the
                            // write.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled;
                    // entries that are already consistent are skipped with continue and do not
                    // count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isInCache(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isInCache(cacheItem.fileName)) {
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
            // Boxed result for onPostExecute; false when there was no playlist or no cache
            // service.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a pass that changed something and was not cancelled, and
            // only while the RecyclerView exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the pending fetch state the same way showTrackInfo does, without showing anything.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
