/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop buttons, bound
 * to AudioService, which does the playback. A playlist that cannot be expanded is built directly
 * from resource arrays. An expandable one is loaded from a saved JSON file or expanded by
 * Radio112741_PlaylistManager, and the manager's static current-playlist slot carries the playlist
 * in both directions while results come back as local broadcasts. onStart binds the audio service
 * and registers three receivers, and onStop undoes both. A track info request sets
 * pendingTrackItem and shows a progress dialog; onPrepareDialog starts the background lookup, and
 * its callback fills the trackInfo fields and shows the info dialog.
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

/**
 * Serves as the click listener for the control buttons and as both row listeners of
 * AudioListAdapter; refreshPlaylistAdapter passes this activity to the adapter three times, once
 * for each role.
 */
public class Radio112741 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;

    /**
     * Bundle keys: onSaveInstanceState writes each of these and onCreate reads them back after
     * recreation, so the track info dialog and its scroll position survive a rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These keys carry the refresh state across recreation: whether refresh progress still has to
     * be shown, whether the refresh menu item is kept, and whether the playlist comes from the
     * manager.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Actions started on Radio112741_PlaylistManager by loadPlaylist, expandPlaylist and
     * savePlaylist; the prefix ties them to this activity's manager.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.action.SAVE";
    /**
     * Broadcasts the manager sends back; onStart registers PlaylistManagerReceiver for all five of
     * them and onStop unregisters it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.ixlevan.usaeasylistening.Radio112741.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; 2 is
     * the info dialog and 3 is the progress dialog shown while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The same file name goes with every load, expand and save intent, so the three manager
     * actions operate on one saved playlist; the download branch of onContextItemSelected repeats
     * the literal.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Radio112741_playlist.json";

    /**
     * Set in onCreate and then used without null checks by playTrack, onClick and
     * AudioServiceReceiver, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and both share paths
     * pass it to StationNames.getName as the fallback text.
     */
    int accentColor = -1;
    /**
     * The ringtone request waiting on a permission or on the settings screen: request code 1, 2 or
     * 3 (ringtone, notification, alarm) and the track index. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColors, which onCreate calls and
     * onToolbarSwatchReady calls again.
     */
    private int defaultTextColor = -536870913;
    private int textColor = -536870913;

    /**
     * Cached view lookup. playTrack and onStop set it to null, and refreshPlaybackUi rewrites the
     * title only while it is null, so nulling it forces a title refresh.
     */
    private TextView trackTitleView;
    /**
     * The last text put in the title view, recorded even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped state
     * clears the title.
     */
    private String statusText;

    private TextView timeCurrentView;

    /**
     * serviceBound is set by playbackConnection once connected, and serviceBinding as soon as
     * bindService is called. onStop unbinds if either is set and clears both, so an unbind happens
     * at most once per bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Context menu entries for ringtone, notification, alarm and share are added only when their
     * flag is true; onContextItemSelected checks the same flags again.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;

    /**
     * Filled by cacheConnection. Every cache action in onContextItemSelected falls back to an
     * intent for AudioCacheService while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private boolean showShareAction = true;

    /**
     * Flipped on each BlinkTimer tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; showTrackInfo and the asset fallback
     * post through it so that UI work runs there even when a lookup callback arrives from
     * elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Null until it is built in onCreate or arrives from the manager. It is later replaced by the
     * manager's loaded instance or by the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the manager. This selects the load, save,
     * refresh and onRestart paths; when false the playlist is built once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefresh;
    /**
     * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * replays it and hideRefreshProgress clears it.
     */
    private boolean progressActive;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean activityRetained;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheDialog;

    /**
     * Cancelled and dropped in onStop so a running sync stops touching the activity after it
     * leaves the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the info dialog is meant to be on screen. It is saved across recreation and
     * cleared by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. They are written by showTrackInfo, saved in
     * onSaveInstanceState, and read by onPrepareDialog, which hides every section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Lookup callbacks compare it by identity, so clearing
     * or replacing it drops late results; it is saved as a Parcelable so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; dialog cancellation and onDestroy cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose last stats lookup came back empty; isNewTrackHtml checks it so
     * the same stream is not fetched again. It is volatile because a lookup callback may write it
     * from another thread.
     */
    volatile String lastBadHtml;

    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. autoPlayPending asks for
     * track 0 instead; both are consumed by whichever runs first with a playlist and a service,
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Reconciles the cache entry of every playlist item with the files on disk and, when the audio
     * service is present, with its playback state. doInBackground dereferences the activity field,
     * so it must be set before execute; the task returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112741 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Any change sets this, and onPostExecute redraws the list only when it is true.
            boolean updated = false;
            // With no playlist or no bound cache service there is nothing to check, so the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(updated);
            }

            boolean useCache = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();

            // The branch with the audio service also corrects PLAYING and STREAMING states and
            // copies the service's state into the current item; the else branch does only the file
            // checks.
            if (activity.audioService != null) {
                // currentItem is AudioItem.empty() when the service plays another playlist, and it
                // is compared against each item below.
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // The loop also tests isCancelled, so cancelling the task in onStop ends the scan
                // between items.
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    // Verify cached file exists and file in cache status is correct
                    if (activity.audioCacheService.hasEntry(fromUri)) {
                        // An entry marked downloaded is valid only while caching is enabled and
                        // its cache file exists; otherwise the flag is cleared. For example, with
                        // caching disabled valid stays false and every downloaded flag is reset.
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {   // detached item
                            boolean valid = false;
                            if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String toUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                File toFile = new File(toUri);
                                valid = toFile.exists();
                            }
                            if (!valid) {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED state without its file drops back to NONE, while one
                            // whose file exists gets the downloaded flag set. Both outcomes count
                            // as a change.
                            boolean valid = false;
                            if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String toUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                File toFile = new File(toUri);
                                valid = toFile.exists();
                            }
                            if (!valid) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            }
                            updated = true;
                        }
                        // The state is read from the cache item fetched at the start of this
                        // iteration, before the updates above.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a queued entry starts downloading, but only for
                        // downloadable items that are not live streams.
                        if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                            // Queue download
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything other than the service's
                            // current item of this playlist is reset to STOPPED.
                            if (!playingThisPlaylist || !isCurrentItem) {
                                // Current status is wrong
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // Verify current item status from audio service
                    if (playingThisPlaylist && isCurrentItem) {
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves the
                        // entry as it is.
                        if (activity.audioService.isPlaying()) {
                            CacheItem.CacheState s = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setItemStatus(fromUri, s);
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {    // not playing this playlist
                // Without the audio service, only the downloaded-flag and DOWNLOADED checks run;
                // playing states are not touched.
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    // Verify cached file exists and file in cache status is correct

                    if (activity.audioCacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {   // detached item
                            boolean valid = false;
                            if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String toUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                File toFile = new File(toUri);
                                valid = toFile.exists();
                            }
                            if (!valid) {   // detached item requires cache file
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = false;
                            if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String toUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                File toFile = new File(toUri);
                                valid = toFile.exists();
                            }
                            if (!valid) {   // no cached file
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask hands results to onPostExecute as Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw, as
            // does a missing view or adapter.
            Boolean setupdated = (Boolean)result;
            if (!isCancelled() && setupdated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }



    // Callback for user controls
    @Override
    public void onClick(final View v) {
        // Each control acts through intents to the audio service's own class, and playback
        // controls do nothing until the service is bound.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the whole playlist to the service before the play intent, sending the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Pass new playlist to services
                Intent statusIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                statusIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                statusIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                startService(statusIntent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // When the service is on this playlist the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            // Same rule as previous: the service advances when it owns this playlist; otherwise
            // the local cursor advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles the mode read by getPlaylistMode: null or SEQUENTIAL
            // becomes SHUFFLE, and anything else becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == null || mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing
            // playlist or a null mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:    // should not happen
                    break;
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm, and the same code is used
     * for the storage permission request, so onRequestPermissionsResult can switch on it. The
     * request and the track index are stored first so that a later result can resume them.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        final int PERMISSION_CODE = requestCode;
        // Check for permission WRITE_EXTERNAL_STORAGE
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user sees a dialog first: OK requests the permission
            // with the stored code, while Cancel or dismissing it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio112741.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);
            }
        } else {
            // Permission is already granted, so the sound is set now and the pending request is
            // cleared; any code other than 1, 2 or 3 only clears it.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
     * outcome comes back as BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, this, Radio112741_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Callable from any thread: it clears the lookup references at once, then posts the dialog
     * work to uiHandler. Given an item titled Station and a song title Song, the title becomes
     * Station, a blank line, then Song, and the description lists online status, current and
     * unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // ListenerStats.empty() is compared by identity, so only that sentinel or null
                    // counts as no result.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero stats.status selects the online text and zero selects offline.
                        description = getString((stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            + newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog; onPrepareDialog fills it from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream records its URL, so the next request for
                    // that stream skips the network lookup.
                    if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as a row that has no adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok,listener)
          .setNegativeButton(android.R.string.cancel,listener)
          .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and so is
     * TYPE_RINGTONE when isNonGsmPhone is false; otherwise the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int index, final int type) {
        String externalState = Environment.getExternalStorageState();
        if (externalState != null && Environment.MEDIA_MOUNTED.equals(externalState)) {
            AudioItem item = null;
            Playlist list = playlist;
            if (list != null) {
                if (list.isValidIndex(index)) {
                    item = list.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Reached for TYPE_RINGTONE when the telephony manager exists and reports
                        // PHONE_TYPE_NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "Album", artist "Artist"
     * and year "1999" give "Song (Album, Artist, 1999)". Without the album the result is "Song
     * (Artist, 1999)". A web URI is appended after a space. An item with no title falls back to
     * its URI alone, and a null item gives an empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String windowTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's URI follows the text after a space, so the shared text carries a
                // link to the track.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                windowTitle = title;
            } else {
                String remoteUrl = item.uri;
                if (remoteUrl != null && remoteUrl.length() > 0) {
                    windowTitle = item.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming an empty listening_to sentence, which
        // lets both share paths fall back to the station name.
        return windowTitle.length() > 0 ? getString(R.string.listening_to, windowTitle) : "";
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which can be a
     * different object, then persists it as PLAYLIST_MODE so getPlaylistMode returns it later.
     * Menu callers pass a null message, so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlistToChange = null;
        if (audioService != null) {
            playlistToChange = audioService.getPlaylist();
        }
        if (playlistToChange != null) {
            playlistToChange.shuffleMode = mode;
        }
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE keys; the list scroll position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Without one, the result falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws on a saved name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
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
     * True when no TelephonyManager is available or when it reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null  || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null URL gives false, which onPrepareDialog treats like a known failure and answers with
     * empty stats.
     */
    private boolean isNewTrackHtml(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:    // should not happen
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the result comes back to onActivityResult under request code 50, and Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check applies
     * only from API 23 on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Empty or null messages are ignored.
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
     * Applies the mode to the service and to the playlist, then persists it as REPEAT_MODE, the
     * key PlaylistManagerReceiver reads when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible, and pause shows only when playMode is true and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playMode) {
        boolean playing = (playMode && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch, so the toolbar theme's text color is used when the
     * theme defines one. The play, pause and stop icons and both labels are tinted with
     * defaultTextColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultTextColor = color;
            }
        } else {
            defaultTextColor = swatchColor;
        }
        // textColor starts as the default and becomes the theme's secondary color when a toolbar
        // theme exists.
        textColor = defaultTextColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int titleColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTextColor);
            textColor = titleColor;
        }
        // Change buttons
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Moves the playlist to the index, then takes the item from the adapter; a null adapter or
     * item starts nothing. The service gets the playlist with auto-play off and a play intent for
     * that index.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)((AudioListAdapter)adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Pass new playlist to services
                Intent statusIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                statusIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                startService(statusIntent);
                // Nulling the cached view makes the next refreshPlaybackUi write the new
                // now-playing title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // When not bound yet, binding with the same intent lets onServiceConnected
                    // refresh the UI; when bound, it is refreshed here.
                    bindService(statusIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * statusText is recorded even when the view is missing, so the saved instance state still
     * carries the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Lowercases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String sendAnalyticsEvent() {
        String actionName = "Radio";
        return actionName.toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is taken from the manager's static slot.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one; a service with no playlist also counts as
                // active.
                boolean playlistIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get current playlist if there is one
                Playlist currentPlaylist = Radio112741_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist comes from the manager's static slot, not from the intent.
                // Every load takes the saved repeat mode and shuffle from getPlaylistMode.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position and state are copied into the new playlist before the
                    // adapter shows it and before it is saved back through the manager.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // The service switches to the new instance only if it was on this playlist or
                    // had none.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service restarts the blinking time so the paused look survives the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so the playlist is expanded from the resource
                // arrays instead; that intent asks the manager to save afterwards.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a load but with no save here, since expandPlaylist already
                // asked the manager to save after expanding. The refresh progress is hidden
                // whether or not a playlist arrived.
                boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get current playlist if there is one
                Playlist currentPlaylist = Radio112741_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to update
            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                // The status travels as a PlaylistStatus name, and valueOf throws on an unknown
                // name. Only ERROR_EXPANDING needs UI work, ending the refresh progress.
                String statusKey = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_LOADING:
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

    /**
     * Registered in onStart for the service's five broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a different player screen does not
            // change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each playback state resets its own part of the UI, and the list is redrawn
            // afterwards so the row indicators follow the new state.
            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateKey)) {
                    // Stopped resets the seek bar and the time to 0:00, shows the play button and
                    // ends blinking with the time left visible. It also clears the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused blinks the time until another state stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // restarts position display at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes from the service, which also schedules progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is in milliseconds and goes unchanged into the seek bar progress and
                // the formatted time.
                if (seekBar != null) {
                    // Update SeekBar position
                    int millis = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setTimeText(TimeFormatter.format(millis));
                } else {
                    int millis = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(millis));
                }
            } else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update UI with text
                String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, non-empty text is replaced with an
                // empty title whenever the current title is anything other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Don't overwrite station title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main holds the recycler, the toolbar and the music_controls ViewStub that onCreate
     * inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    // ACTIVITY AND SERVICE CALLBACKS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Track info, playlist and playback state are restored from the bundle before any loading
        // starts, because the load age below depends on them.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112741_activity_title);
        // Try to inflate extra music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(-1) lets the inflated radio controls keep their own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {   // should not happen
                stub.setVisibility(View.GONE);
            }
        }
        // Button click listeners
        if (playButton == null) {
            // Only play, pause and stop are wired here, and all three go to onClick.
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

        // setHasFixedSize lets the RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept across calls once set, so only the first creation picks the default station id.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean showTrackInfo = false;
        // showTrackInfo becomes true when the dialog was showing or a lookup was pending, and it
        // forces a fresh load below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // Managed dialogs are re-shown by the platform after recreation, so onPrepareDialog
            // restarts the lookup for this restored item.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honored only on first creation, never after a recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start that did not come from the notification plays track 0 once a playlist and
        // the service are both ready.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is busy, the playlist is not rebuilt here; its result arrives through
        // PlaylistManagerReceiver.
        boolean playlistLoading = Radio112741_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            // Decided from the track types and files arrays; the non-expandable case builds the
            // full playlist at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112741_track_types,
                R.array.Radio112741_track_files);
            if (!playlistExpandable) {    // not expandable - build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112741/radio_playlist_485542_504518_112741";
                // The expander gets the path, the four track arrays, AUTOMATIC source, the saved
                // shuffle mode, repeat OFF and this class as owner.
                expander = expander.addTracks(this, R.array.Radio112741_track_files, R.array.Radio112741_track_titles, R.array.Radio112741_track_descriptions, R.array.Radio112741_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Expand into adapter
                refreshPlaylistAdapter();
            }
            if (playlistExpandable) {
                // The max age is 86400000 ms, which is 24 × 60 × 60 × 1000, or 0 while track info
                // is being restored.
                needRefresh = true;
                // Load saved playlist but refresh if it's 24 hours old or track info is being restored
                loadPlaylist((!showingTrackInfo && !showTrackInfo ? 86400000L : 0L));
            }
        } else {
            // On recreation the saved expandable flag stays; only a fresh start recomputes it, and
            // it sets needRefresh to the same value.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112741_track_types,
                    R.array.Radio112741_track_files);
            }
            // Show progress
            if (Radio112741_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so updateRefreshMenu records progressActive for
                // onCreateOptionsMenu.
                updateRefreshMenu();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation.
            displayRotation = display.getRotation();
        }
        // -1 applies the theme colors now; onToolbarSwatchReady reapplies them once a swatch is
        // known.
        applyToolbarColors(-1);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen from requestWriteSettings. If the
        // permission is now granted and a request is pending, it continues into the storage
        // permission step; otherwise the pending request is dropped.
        switch(requestCode) {
            case 50:
                final boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog, so the info view is inflated again only after a
        // removal.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Show track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request creates a fresh one and onPrepareDialog starts a new lookup.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is reloaded into the same container that onCreate uses.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the references dropped, so a late callback cannot act on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // Saves the list scroll position and the playback state each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog, not only on creation.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Show track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title)));
                }
                // Artist, album, year, stats and description each have a heading, a divider and a
                // text view, and all three are hidden when the text is null or empty.
                View view = (View)trackInfoView.findViewById(R.id.artist_heading);
                View view2 = (View)trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = (View)trackInfoView.findViewById(R.id.album_heading);
                view2 = (View)trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = (View)trackInfoView.findViewById(R.id.year_heading);
                view2 = (View)trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = (View)trackInfoView.findViewById(R.id.description_heading);
                view2 = (View)trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling now could be clipped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup depends on track type. Live streams use ListenerStatsTask unless their URL
            // last failed, assets read their file descriptor from the APK, and other tracks use
            // StreamInfoTask. Each callback acts only while its item is still pendingTrackItem, so
            // a cancelled or superseded lookup is dropped.
            final AudioItem item = pendingTrackItem;
            // A null pending item means nothing is to be fetched, and the dialog is dismissed
            // below.
            if (item != null) {
                if (item.type.isLiveStream()) {    // stream
                    // Be aware that these tasks modify member variables, so if you re-use
                    // them, move the task objects to member variables and cancel them in
                    // onDestroy().
                    if (isNewTrackHtml(item.uri)) {
                        // The item is assigned again, and the callback checks it against this
                        // exact object.
                        pendingTrackItem = item;
                        ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {

                            @Override
                            public final void onLoaded(ListenerStats stats) {
                                if (item == pendingTrackItem) {
                                    showTrackInfo(item, stats);
                                }
                            }
                        };
                        // Kept in trackInfoTask so that cancelling the dialog or onDestroy can
                        // cancel it.
                        ListenerStatsTask streamInfoTask2 = new ListenerStatsTask(callback);
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[] {item.uri});
                    } else {
                        // Don't hit the Web page repeatedly for the same failed URL
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {    // Podcast
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // The info argument is not used: the dialog shows the item with empty
                            // stats, so only its title and description appear.
                            final AudioItem trackItem = null; final ListenerStats stats = ListenerStats.empty();
                            if (item == pendingTrackItem) {
                                showTrackInfo(trackItem != null ? trackItem : item, stats);
                            }
                        }
                    };
                    // Asset tracks read their file descriptor from the app's assets; other tracks
                    // go to StreamInfoTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // With folder music and URI a.mp3, the asset opened is music/a.mp3; a
                            // null or empty folder uses the URI alone.
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException ioException) {
                            // If the asset cannot be opened, the lookup is dropped and the item is
                            // shown with empty stats, posted so the dialog finishes showing first.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Not an asset: StreamInfoTask receives the item's URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // The removal is posted so it runs after the dialog finishes showing.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from handleRingtoneRequest. A grant sets the sound for the stored
        // track index, a denial does nothing, and either way the pending request is cleared
        // afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist can have changed in the manager while the activity was
        // stopped.
        if (playlistExpandable) {
            // Here we load an expanding playlist and expand a loaded playlist
            AdManager.refresh();
            // EXPANDED starts another expansion, while SAVED reloads the file with the same
            // 24-hour age as onCreate; other statuses leave the playlist as it is.
            PlaylistStatus status = Radio112741_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no swatch color. Otherwise the controls' background matches the toolbar, and
        // the text color is reapplied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set player background to match toolbar
            LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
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
        // The flag stays true from here until the next onPause.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is stored only while a lookup is unfinished, and its presence restarts
        // the lookup in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Start necessary services
        if (!serviceBound && !serviceBinding) {
            // Binding is started only when neither bound nor already binding. The START action
            // carries player type 3, the same value written to playerType elsewhere.
            serviceBinding = true;
            Intent statusIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            statusIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(statusIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Create broadcast receivers
        if (audioReceiver == null) {
            // The three receivers listen through LocalBroadcastManager, so only broadcasts sent
            // inside this app reach them.
            IntentFilter statusFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, statusFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            statusFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            statusFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            statusFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            statusFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            statusFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, statusFilter);
            }
        }

        // Does nothing until the service is set; onServiceConnected calls it again once the
        // connection exists.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only if expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            // Don't save playlist if we are waiting on saving or expanding
            if (!Radio112741_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Stop SyncTask
        if (cacheSyncTask != null) {
            // The sync task is stopped before unbinding so it stops working with the services.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind services
        if (serviceBound || serviceBinding) {
            // Unbinding and unregistering here mirror onStart, so the next start binds and
            // registers afresh.
            unbindService(playbackConnection);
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
        // Dropped views are looked up again later, and a null trackTitleView lets the next refresh
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    // MENU-RELATED METHODS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown in the action bar, and the refresh item is kept only when
        // needRefresh is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept so progress can be shown on it, and progress requested before
        // the menu existed is applied now.
        if (needRefresh) {
            // Keep reference to menu item to show/hide refresh icon
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Detects menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case sets handled; false passes the item on to the base class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no jump to the current track, only a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before a manual refresh because the expanded
                // playlist rebuilds the list.
                savePlaylistState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices change the mode but still pass the item to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String windowTitle = "";
                // The share text prefers the service's now-playing text with the remote track URI
                // added; without a service track it uses the playlist's current item, and without
                // either it falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        windowTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (windowTitle.length() > 0) {
                                windowTitle += " ";
                            }
                            windowTitle += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The current index is not -1 here.
                    AudioItem item2 = playlist.getCurrentItem();
                    windowTitle = formatNowPlaying(item2);
                }
                if (windowTitle.length() == 0) {
                    windowTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, windowTitle);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int selectedItem) {
        // Menu item ids carry the track index and group ids carry the action, which
        // onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex(selectedItem)) {
                AudioItem selectedTrack = playlist.getItem(selectedItem);
                if (selectedTrack != null) {
                    menu.setHeaderTitle(selectedTrack.title);
                    // Track info, group 6, is offered only for a non-null track.
                    menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs isNonGsmPhone, matching the check in
                // setRingtoneFromItem.
                if (allowRingtone && isNonGsmPhone()) {
                    menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 carries no track index, so the item goes to the base class.
        final int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still end in the final return true.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (allowRingtone) {
                    // Groups 1 to 3 first need write-settings access; once it is granted the flow
                    // continues into the storage permission step.
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, selectedItem);
                    } else {
                        requestWriteSettings(1, selectedItem);
                    }
                    return true;
                }
                break;
            case 2: // Notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, selectedItem);
                    } else {
                        requestWriteSettings(2, selectedItem);
                    }
                    return true;
                }
                break;
            case 3: // Alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, selectedItem);
                    } else {
                        requestWriteSettings(3, selectedItem);
                    }
                    return true;
                }
                break;
            case 4: // Share
                if (allowShare) {
                    // Check if playlist has items; one might be deleted adapter was rebuilt
                    Intent sendIntent = null;
                    // The index is looked up again because the playlist may have changed since the
                    // menu was built.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItem);
                        if (trackItem != null) {
                            String windowTitle = formatNowPlaying(trackItem);
                            if (windowTitle.length() == 0) {
                                windowTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, windowTitle);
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
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        // The item is recorded first; onPrepareDialog of the progress dialog
                        // starts its lookup.
                        pendingTrackItem = selectedTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:   // Download
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // and load intents do not replace each other.
                        int serviceRequestCode = RequestCodes.next();
                        String trackTitle = selectedTrack.title;
                        // Set up intent for forwarding onto pending intent
                        Intent playTrackIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", selectedItem);
                        playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and playlist id let the service find this playlist,
                        // and the nested load intent reloads it from the saved file if needed.
                        playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112741_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", trackTitle);
                        }
                        // Add extra intent to load playlist if needed
                        Intent loadIntent = Radio112741_PlaylistManager.createLoadIntent(this, "Radio112741_playlist.json");
                        // Wrapped so the audio service can start the manager's load later.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playTrackIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestCode, playTrackIntent, 0);
                        if (pendingIntent != null) {
                            // The cache service plays the track once it is downloaded; without a
                            // bound cache service the same request goes by intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedTrack.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:   // Queue
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Queue download
                        if (audioCacheService != null) {
                            // Group 12 queues the download without playing; the intent fallback
                            // sets AUTOPLAY to false.
                            audioCacheService.downloadFile(selectedTrack.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:   // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                return true;
            case 14:  // Play
            case 15:  // Button on row
                // Play from the menu and the row button both go through playTrack.
                playTrack(selectedItem);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the service's current track on
                    // this playlist; any other row breaks out and still returns true.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:   // Remove from cache
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updateUi = false;
                    // Group 18 resets the cached progress to 0; for the current track, playback
                    // stops first. The list is redrawn after any reset.
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:   // Remove
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            // Group 19 deletes the entry from the cache, through the bound service
                            // or by intent.
                            audioCacheService.deleteFromCache(selectedTrack.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", selectedTrack.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Also reached when a group's permission flag is off or its action had nothing to do.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112741_activity_title);
    }

    // SERVICES

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // The UI refresh and the blink check can run only now that audioService is set.
            serviceBound = true;
            // Now that we have a connection object, we update the UI
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // Restore blink status
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks takes this playlist. A service on the same playlist
                    // is adopted as the activity's playlist object, so position and state are
                    // shared and the adapter shows that object.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {  // service is empty
                        // Set service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) { // service has same playlist
                        // Set position and playlist status
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }

                    // Should we play the service?
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so auto-play runs when the service is stopped or
                    // is paused on another playlist; paused on this playlist gives false.
                    // autoPlayTrack wins over autoPlayPending.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        // Both flags are cleared after one attempt, so auto-play happens at most
                        // once. With no playlist yet they stay set for refreshPlaylistAdapter.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache switches to the shared file first, and only then is this activity's own
            // cache file merged in and deleted.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112741_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A cache dialog in progress is dropped along with the connection.
            cacheBound = false;
            pendingCacheDialog = null;
        }

    };


    /**
     * Each tick flips the time label between visible and invisible; stopping the timer elsewhere
     * is always followed by making the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Show our time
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while playing and stops when playback stops; a
            // position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Position -1 still sets the seek bar progress, but the label shows 0:00
                    // instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, is stored as
            // listIndex, which refreshPlaylistAdapter scrolls back to.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Player state and current track are stored only when a playlist exists.
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds the same playlist as this screen.
        return (audioService != null  && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void expandPlaylist() {
        // Sent with the application context so the request does not hold on to this activity.
        Intent expandIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio112741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112741/radio_playlist_485542_504518_112741";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's static slot gets a track-less playlist with the same path and modes as
        // onCreate. The track arrays travel as resource ids instead of being added with addTracks.
        Radio112741_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112741_track_files);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112741_track_titles);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112741_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112741_track_types);
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        expandIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows refresh progress until EXPANDED or ERROR_EXPANDING hides it.
        updateRefreshMenu();
    }

    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate sets the recycler.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112741);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter)adapter).setPlaylist(playlist);
            }
        }
        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaylistState, defaulting to row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Should we play the service?
        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected. Whichever runs second, with both the
            // playlist and the service present, starts playback and clears the flags.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // service starts.
        Intent saveIntent = new Intent(ACTION_SAVE, null, this, Radio112741_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Radio112741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Copies the service's position and state into a newly loaded playlist and hands it to the service
    private void updateServicePlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            // Update position and state of playlist from service
            Playlist currentServicePlaylist = audioService.getPlaylist();
            // A service with no playlist still gets the new one below, without a position copy.
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact object there is nothing to copy but
                // the player state.
                if (!currentServicePlaylist.equals((Object) playlist)) {
                    // A service on a different playlist is left alone and does not receive the new
                    // playlist.
                    if (!currentServicePlaylist.isSamePlaylist(servicePlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the new playlist is searched for that item, first by
                    // item and then by URI.
                    int savePosition = currentServicePlaylist.getCurrentIndex();
                    if (savePosition == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(savePosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            savePosition = servicePlaylist.indexOf(item);
                            if (savePosition == -1) {
                                savePosition = servicePlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            savePosition = -1;
                        }
                    }
                    // Example: the service is at index 4 and its item matches, so the new
                    // playlist's current index becomes 4; an index that is not valid in the new
                    // playlist is skipped.
                    if (servicePlaylist.isValidIndex(savePosition)) {
                        servicePlaylist.setCurrentIndex(savePosition);
                    }
                }
                // The service's playback state is copied even when the position was not.
                servicePlaylist.playerState = audioService.getPlaybackState();
            }
            // The service then plays from the new instance.
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateRefreshMenu() {
        // With the menu item present, its action view is expanded and nothing is left pending;
        // without it, progressActive records the request for onCreateOptionsMenu.
        boolean doProgress = true;
        if (refreshMenuItem != null) { // May not be visible yet
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doProgress = false;
        }
        progressActive = doProgress;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view if the item exists, and in either case clears any
        // pending progress.
        if (refreshMenuItem != null) { // May not be visible yet
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void refreshPlaybackUi() {
        // Works only while the service is on this playlist, and the title is rewritten only when
        // trackTitleView is null.
        if (audioService != null) {
            // Make sure this is the service's context
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    setTimeText(timeString);
                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Drops the lookup references, as showTrackInfo does.
     */
    void resetTrackInfo()  { trackInfoTask = null; pendingTrackItem = null; }
    /**
     * Starts the description at the top.
     */
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
