/*
 * Lists a radio playlist and drives its playback through a bound AudioService, with
 * AudioCacheService handling downloads and cache entries. onCreate gets the playlist in one of two
 * ways: it builds it directly from array resources, or, when Playlist.isExpandable says so, it
 * asks Radio112739_PlaylistManager to load or expand a saved JSON file. That result arrives as a
 * local broadcast in PlaylistManagerReceiver, which installs it, syncs it into the service and
 * rebinds the RecyclerView adapter. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both, so those fields are live only between the two calls. Playback
 * commands go out as start-service intents built from the service's action getters, while state,
 * position and title changes come back through AudioServiceReceiver to the control bar.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter. Taps on rows and controls therefore all land in
 * onItemClick, onCreateItemContextMenu, onContextItemSelected and onClick below.
 */
public class Radio112739 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * These three flags gate the set-as-ringtone, notification-sound and alarm-sound entries, both
     * when the context menu is built and when an entry is chosen. They are only read in this
     * class, so while they stay false those entries are neither added nor acted on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the share entry of the row context menu and its handler. showShareAction
     * decides whether the toolbar share item is kept and pinned as an action or removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsColor;
    private String statusText;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no display could be
     * obtained.
     */
    private int lastRotation = -1;

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy, so every use
     * is guarded by a null check. Playback commands are still sent as start-service intents built
     * from this object's action getters, not as direct calls.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled in by cacheConnection. Code that needs the cache service falls back to start-service
     * intents to AudioCacheService while cacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each of the three receivers is registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, which keeps every registration paired with one removal.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart first registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its doInBackground reconciles cache entries with the files
     * on disk and with the service's playback state.
     */
    private CacheSyncTask cacheTask;
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while that dialog is showing,
     * and onPrepareDialog reapplies it after the dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * The track strings hold the contents of info dialog 2. onSaveInstanceState and onCreate carry
     * them across recreation, and a null or empty value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state and read back in onCreate, and onPrepareDialog for dialog 3 starts a lookup for
     * whatever it holds.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup started for dialog 3. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared when a result is delivered.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the stream whose status query failed most recently; shouldQueryStatus skips exactly
     * this URL. volatile makes a write from another thread visible to readers on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types and files mark the playlist as expandable. The playlist then comes
     * from Radio112739_PlaylistManager broadcasts instead of straight from resources, and it is
     * saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are available. Whichever
     * of setupRecycler and onServiceConnected first sees both consumes the request.
     */
    private boolean initialAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh item, kept only while refreshNeeded is true.
     * startProgressWhenReady records a refresh animation requested before the menu existed, which
     * onCreateOptionsMenu then starts.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. Its OK button and its cancel listener clear it,
     * and onSaveInstanceState records it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate fills it from StationNames.getDefaultId, and it is only passed to
     * StationNames.getName when fallback share text is built.
     */
    int accentColor = -1;
    /**
     * Hold the request code and list position of a set-as-sound request that is waiting on a
     * permission. The codes are 1 ringtone, 2 notification and 3 alarm. Both fields return to -1
     * once the request finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast that showToast reuses, so a new message replaces the text of the one before
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * foregroundColor tints the control icons and colours the title and time text.
     * applyThemeColors overwrites both colour fields.
     */
    private int foregroundColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, and serviceStarting marks a bindService call
     * that has not yet been unbound. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so Runnables posted to it run on the main thread. The background
     * lookup callbacks use it to change dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * List position from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over initialAutoPlay and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service is read from its serviceRef holder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls can only reflect the service once it is stored, so they are refreshed
            // here as well as in onStart.
            updatePlaybackUi();

            // If the service is already paused on this playlist, the blinking time display that
            // onStop turned off is restarted.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it. If that is the same playlist, the
                // activity adopts the service's instance, so current index and state are shared,
                // and points the adapter at it. A service with no playlist, or an empty one,
                // receives the activity's playlist instead. A different non-empty playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Java parses this as stopped OR (paused AND a different playlist), so auto-play
                // never restarts a paused track of this same playlist. For example, a stopped
                // service allows auto-play, but a service paused on this playlist does not.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit AutoPlayTrack position takes precedence over initialAutoPlay. Both
                // flags are cleared whether or not playback was allowed, so later connections do
                // not try again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                    return;
                }

                if (initialAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService itself is kept here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On every connection the cache service is first switched to audio_cache.dat and then
            // asked to merge and delete Radio112739_cache.dat, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112739_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The playlist loader is dropped along with the connection, while cacheService keeps
            // its last value.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Without the time view there is nothing to blink, and the phase is left unchanged.
            // Otherwise the view is shown when blinkVisible was true and hidden when it was false,
            // then the phase flips, so consecutive ticks alternate.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String objName = "";

        objName = getString(R.string.Radio112739_activity_title);

        return objName;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent candidates come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void expandPlaylist()
    {
        // Two literals are joined into the resource path, giving
        // Radio112739/radio_playlist_485542_504518_112739.
        String filename = "";

        filename = "Radio112739/radio_playlist";
        filename += "_485542_504518_112739";

        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio112739_PlaylistManager.class);
        // The base playlist is built synchronously here, with the saved shuffle mode and repeat
        // off. It is handed over through the static setLoadedPlaylist before startService, so it
        // is already in place when the EXPAND intent is sent.
        Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
        pex.path = filename;
        pex.source = Playlist.PlaylistSource.AUTOMATIC;
        pex.shuffleMode = getPlaylistMode();
        pex.repeatMode = Playlist.RepeatMode.OFF;
        pex.ownerClassName = getClass().getName();
        Playlist expanded = pex.build();
        Radio112739_PlaylistManager.setLoadedPlaylist(expanded);

        // The manager receives resource ids rather than the arrays themselves, and is told to
        // write Radio112739_playlist.json once expansion finishes. The outcome comes back as the
        // PLAYLIST_EXPANDED or ERROR broadcast that PlaylistManagerReceiver handles.
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112739_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112739_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112739_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112739_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112739_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        // If the menu is not built yet, the request is remembered instead.
        startRefreshAnimation();
    }

    private void loadPlaylist(long minAge)
    {
        // Asks the manager to read Radio112739_playlist.json, sending the argument as
        // MAX_AGE_MILLISECS. Callers pass 86400000 (one day), or 0 from onCreate when track info
        // is involved. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
        // expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.action.LOAD", null,
                this, Radio112739_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112739_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    private void setupRecycler()
    {
        // Called each time the playlist object is replaced; without a RecyclerView there is
        // nothing to bind.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

        // The first call creates the adapter with this activity as context and as both listeners.
        // Later calls only swap the playlist into the existing adapter.
        if (recyclerViewAdapter == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio112739));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState into the activity-private preferences. The
        // list returns to that row, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Applies the same auto-play rule as onServiceConnected: the service must be stopped, or
        // paused on a different playlist. This path covers a playlist that arrives after the
        // service; with no service yet, the flags are left for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            {
                if (!initialAutoPlay)
                {
                    // Without an auto-play request there is nothing to do, and initialAutoPlay is
                    // already false.
                    return;
                }

                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
            }

            // Reached only after an auto-play attempt, so a later reload of the playlist does not
            // start playback again.
            initialAutoPlay = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info lookup and drops the track-info item and the service reference before
        // the framework teardown runs.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending lookup item is parcelled. onCreate reads back every key written here
        // under the same name, so renaming a key means changing both places.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is recorded only while the info dialog is open and its scroll view
        // exists. Otherwise no TrackInfoScrollY entry is written, and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Spinner state and expandability are saved because a recreated activity that finds the
        // manager still busy does not recompute them.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings uses to open the system write-settings
        // screen. If the permission is now held, the stored request is retried through
        // requestRingtone; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                // Permission to modify system settings was denied.

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set as soon as bindService is called, so a repeated onStart does not
        // bind again while the first bind is in flight.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The five audio actions, two ringtone actions and five playlist-manager actions all
        // arrive through LocalBroadcastManager, so only broadcasts sent within this process reach
        // these receivers.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service connection has delivered audioService.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back on every stop, unless the manager reports that it
        // is already saving or expanding.
        if (playlistExpandable && !Radio112739_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the bind has completed or is still pending, so the connection is not
        // left registered after stop.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The blink is stopped with the time left visible. A later connection restarts the blink
        // if the track is paused.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi rewrite the title from
        // the service. seekBar is looked up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are saved on every pause, not just when the activity
        // stops.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When a stopped activity comes back, the manager's last status decides what happens.
        // EXPANDED triggers a fresh expansion, SAVED triggers a load with a one-day age limit, and
        // any other status keeps the current playlist.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio112739_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means there is no background swatch colour, so the controls keep their current
        // background. The text colour is applied either way, and -1 there makes applyThemeColors
        // fall back to the toolbar theme.
        if (backgroundColor != -1)
        {
            controlsColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item is pinned to the toolbar with the black share
        // icon; otherwise it is removed from the inflated menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an animation was requested
        // before the menu was created, it starts now that refreshItem is known.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Defers to the base activity's three-argument overload, passing the inflater already
        // used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // doave marks the items handled completely here. The shuffle items leave it false, so the
        // base class also receives them after the mode switch. The repeat items set it only when a
        // playlist exists.
        boolean doave = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doave = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doave = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doave = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doave = true;
                }

                break;
            }

            case R.id.refresh:
            {
                // The scroll row and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                doave = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent as a start-service intent carrying the service's own stop
                    // action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                doave = true;
                break;
            }

            case R.id.share:
            {
                // Share text is chosen in this order: the service's now-playing text plus the URI
                // of a remote current item; then this playlist's current item through
                // describeItem; then the station fallback. For example, now-playing text Jazz One
                // on a remote item with uri U gives the listening_to string formatted with Jazz
                // One, then a space and U.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track text counts as no title, so only the URI, if
                    // any, is shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        String dope = getString(R.string.listening_to, title);

                        shareText = dope;
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += item2.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    String dope = describeItem(current);

                    shareText = dope;
                }

                // This is reached with empty text when the service has a track with no usable
                // title and a non-remote item, or when nothing is current at all.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                doave = true;
                break;
            }
        }

        if (doave)
        {
            return true;
        } else
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Builds the share line for one item. Example: title "Song", artist "A", no album and subtitle
     * "S" give "Song (A, S)". With shouldShareUri a space and the URI follow. An empty title falls
     * back to the URI alone. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                // The third detail placed in the parentheses is the item's year field.
                String subtitle = item.year;
                boolean fa = false;
                boolean fb = false;
                boolean fc = false;

                if (artist != null && artist.length() > 0)
                {
                    fa = true;
                }

                if (album != null && album.length() > 0)
                {
                    fb = true;
                }

                if (subtitle != null && subtitle.length() > 0)
                {
                    fc = true;
                }

                // Parentheses appear only when at least one detail is non-empty, and the details
                // present are joined by ", ". For example, no artist, album B and year Y give
                // "Song (B, Y)".
                if (fa || fb || fc)
                {
                    title += " (";

                    if (fa)
                    {
                        title += artist;

                        if (fb)
                        {
                            title += ", " + album;
                        }

                        if (fc)
                        {
                            title += ", " + subtitle;
                        }
                    } else
                    if (fb)
                    {
                        title += album;

                        if (fc)
                        {
                            title += ", " + subtitle;
                        }
                    } else
                    if (fc)
                    {
                        title += subtitle;
                    }

                    title += ")";
                }

                // A remote item gets its URI appended after a space, even when details were added.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            } else
            {
                // With no title the URI alone is used, and an item with neither gives an empty
                // result.
                String path = item.uri;

                if (path != null && path.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        // An empty result stays empty rather than being formatted, so callers can detect it and
        // substitute the station text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id selects the action and the item id carries the list position, as
        // onCreateItemContextMenu sets them up. An item id of -1 is left to the base class.
        int groupId = item.getGroupId();
        int position = item.getItemId();
        AudioItem aud;

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (groupId)
        {
            // Groups 1, 2 and 3 are the ringtone, notification and alarm requests. Each first
            // needs the system write-settings permission; without it, requestWriteSettings stores
            // the request and asks, and onActivityResult retries later. The group number also
            // serves as the request code that requestRingtone and onRequestPermissionsResult
            // switch on.
            case 1:
            {
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(1, position);
                    } else
                    {
                        requestWriteSettings(1, position);
                    }

                    return true;
                }

                break;
            }

            case 2:
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(2, position);
                    } else
                    {
                        requestWriteSettings(2, position);
                    }

                    return true;
                }

                break;
            }

            case 3:
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(3, position);
                    } else
                    {
                        requestWriteSettings(3, position);
                    }

                    return true;
                }

                break;
            }

            // Track info stores the chosen item and shows progress dialog 3, whose onPrepareDialog
            // starts the lookup. The event is consumed even when no playlist or item is found.
            case 6:
            {
                if (playlist != null)
                {
                    aud = playlist.getItem(position);

                    if (aud != null)
                    {
                        aud.type.isLiveStream();

                        trackInfoItem = aud;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Sharing one row uses the describeItem text, or the station fallback when that is
            // empty. A missing playlist or item shows an error toast and then reaches the final
            // return true.
            case 4:
            {
                if (canShare)
                {
                    Intent sIntent = null;

                    if (playlist != null)
                    {
                        aud = playlist.getItem(position);

                        if (aud != null)
                        {
                            String shareText = describeItem(aud);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            sIntent = shareIntent;
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sIntent != null)
                    {
                        startActivity(sIntent);
                        return true;
                    }
                }

                break;
            }

            // Download-then-play is offered only for downloadable items that are not live streams.
            // The PLAY intent carries the position, player type, playlist id, the manager's action
            // prefix and the title, plus a PendingIntent that reloads Radio112739_playlist.json.
            // The PLAY intent is itself wrapped in a PendingIntent for the cache service.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        boolean autoResumeAfterDownload = true;
                        // Android matches PendingIntents by request code as well as by intent
                        // content, so the code from RequestCodes.next() decides whether this one
                        // is kept apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;

                        String uri = item2.uri;
                        String title = item2.title;

                        /*
                         *   The play intent lets the audio service start the
                         *   track automatically once it has been downloaded.
                         */
                        Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112739_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio112739_PlaylistManager.createLoadIntent(this,
                                "Radio112739_playlist.json");

                        playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoResumePendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request goes out as a DOWNLOAD intent to
                        // AudioCacheService with the auto-play extras.
                        if (autoResumePendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(uri, false,
                                        autoResumeAfterDownload, autoResumePendingIntent);
                            } else
                            {
                                Intent sIntent = new Intent(
                                        "com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                sIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", uri);
                                sIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY",
                                        autoResumeAfterDownload);
                                sIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT",
                                        autoResumePendingIntent);
                                startService(sIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        } else
                        {
                            // Without a PendingIntent the user is told the audio service could not
                            // start, and the item still counts as handled.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                }

                break;
            }

            // Download-only applies the same downloadable and not-live test, but attaches no
            // auto-play intent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item2.uri);
                            return true;
                        } else
                        {
                            Intent sIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            sIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                            sIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            startService(sIntent);
                            return true;
                        }
                    }
                }

                break;
            }

            // Cancelling a download needs the bound cache service. Without it the case breaks out,
            // having done nothing, and still reports the event as handled.
            case 13:
            {
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                }

                break;
            }

            // Both 14 and 15 start the chosen row, exactly as tapping it does.
            case 14:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause and stop (16 and 17) act only when the row is the current track of the
            // playlist the service is using; otherwise they do nothing.
            case 16:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    // Pause
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent sIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(sIntent);
                    return true;
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    // Stop
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent sIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(sIntent);
                    return true;
                }

                break;
            }

            // Reset progress sets the stored progress for the row's URI to 0. If the row is the
            // service's current track, playback is stopped first. The list is redrawn after a
            // change.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // Flag to update the adapter after releasing the cache item
                    boolean updateAdapter = false;

                    /*
                     *   If this is the current track of the playing playlist,
                     *   the playback item is released before the cache item.
                     */
                    boolean track = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    if (track)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        updateAdapter = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the row's file from the cache, either directly or, when the cache service is
            // not bound, by a DELETE intent to AudioCacheService.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(item2.uri);
                            return true;
                        } else
                        {
                            Intent sIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            sIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
                            startService(sIntent);
                            return true;
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Any known group that breaks out without acting still reports the event as consumed.
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onClick(View view)
    {
        // Buttons are told apart by view id. An unknown id, or a playback button pressed before
        // the service is bound, does nothing.
        int viewId = 0;

        if (view != null)
        {
            viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands this playlist to the service, then asks it to play the
                    // playlist's current position, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else
            if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else
            if (viewId == R.id.prev)
            {
                // Previous and next go to the service only when it is using this playlist.
                // Otherwise they just move this playlist's cursor and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            } else
            if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            } else
            if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else
            if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // current mode is taken as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatmode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }

                return;
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again into contentAdLayout, the same container that onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers; onCreate always
        // runs first, so that holds.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112739_activity_title);

        // The controls stub is filled with the radio_controls layout. NO_ID lets the inflated view
        // keep the id from its own layout, and a null inflation result hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);

            View inflated = controlStub.inflate();

            if (inflated == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each of the three buttons routes its clicks to onClick. A lookup is skipped when the
        // field is already set.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean fromNotification = false;

        // Restores the values onSaveInstanceState wrote, and puts the saved status text straight
        // back into the title view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Read only on the first creation, not on recreation after a configuration change.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch marked fromNotification does not set initialAutoPlay, though an
            // AutoPlayTrack extra still applies.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play the first track the first time the activity is created.
        initialAutoPlay = (savedInstanceState == null && fromNotification == false);

        /*
         *   Expandable playlists are loaded from the saved file; other
         *   playlists are built straight from the array resources.
         */

        if (!Radio112739_PlaylistManager.isLoadingOrExpanding(this))
        {
            // This runs only when the manager is not already busy with this playlist.
            // Expandability is decided from the track types and files. The load age limit is
            // 86400000 ms (one day) normally, and 0 when the info dialog was open or a lookup was
            // pending.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio112739_track_types, R.array.Radio112739_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                long oneDayMillis = 86400000L;
                long maxAge = showingTrackInfo ? 0 : oneDayMillis;

                if (trackInfoItem != null)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else
            {
                String filename = "";

                filename = "Radio112739/radio_playlist";
                filename += "_485542_504518_112739";

                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.path = filename;
                Playlist.PlaylistExpander tracks = pex.addTracks(this,
                        R.array.Radio112739_track_files,
                        R.array.Radio112739_track_titles,
                        R.array.Radio112739_track_descriptions,
                        R.array.Radio112739_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                // setupRecycler can bind the built playlist immediately. Auto-play is left to
                // onServiceConnected, because audioService is still null at this point.
                playlist = tracks.build();

                setupRecycler();
            }
        } else
        {
            // While the manager is busy, its result will arrive as a broadcast. The flags are
            // recomputed only on a fresh start, since a recreated activity has already restored
            // them, and the spinner restarts if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112739_track_types, R.array.Radio112739_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Radio112739_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 shows track info. Its view is kept in infoView so onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll offset. Dismissing it with OK or by
            // cancelling clears showingTrackInfo.
            case 2:
            {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling
            // it cancels the running lookup and removes the dialog so it is created fresh next
            // time; with no task running, cancelling only dismisses it.
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info view from the track fields. The title falls back to track_has_no_title,
        // and every other section shows its heading, line and text views only when its value is
        // non-empty, setting them to GONE otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Only this branch restores trackInfoScrollY. The scroll is posted so it
                        // runs after the dialog has laid out its content.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3)
        {
            // Dialog 3 starts the lookup for trackInfoItem. A live stream queries listener stats
            // unless its URL failed last time, in which case empty stats are shown at once. Other
            // items read their tags from an asset file or from the remote stream.
            final AudioItem pending = trackInfoItem;

            if (pending != null)
            {
                if (pending.type.isLiveStream())
                {
                    if (shouldQueryStatus(pending.uri))
                    {
                        trackInfoItem = pending;

                        // On success the stats are shown. On error the URL is stored in
                        // lastBadHtml, so the next request for it skips the query, and empty stats
                        // are shown instead.
                        ListenerStatsTask statusTask = new ListenerStatsTask(new ListenerStatsTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(ListenerStats metadata)
                            {
                                showTrackInfo(pending, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                lastBadHtml = pending.uri;
                                showTrackInfo(pending, ListenerStats.empty());
                            }
                        });
                        infoTask = statusTask;
                        statusTask.execute(new String[]{pending.uri});
                        return;
                    }

                    showTrackInfo(pending, ListenerStats.empty());
                    return;
                }

                trackInfoItem = pending;

                // The tag values are copied into final locals, and all dialog work is posted to
                // handler, so it runs on the main thread whichever thread delivers the callback.
                TrackInfoCallback tagListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // A null TrackInfo leaves every captured value null.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // Called with no stats, setTrackInfo sets the item's title and
                                    // description and blanks the rest. The tags then supply
                                    // artist, album and year, and replace the title only when the
                                    // tag title is non-empty.
                                    setTrackInfo(pending, null);

                                    if (title != null && title.length() > 0)
                                    {
                                        trackTitle = title;
                                    }

                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (pending.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;

                    try
                    {
                        String uri = pending.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist's folder when it has one; for
                        // example, folder f and uri a.mp3 give f/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(pending, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{pending.uri});
                return;
            }

            // With no item to look up, the progress dialog is simply removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ListenerStats metadata)
    {
        // Clears the lookup state at once. Then, on the main thread, it swaps the progress dialog
        // for the info dialog with the scroll reset to the top.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryStatus(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats metadata)
    {
        String shoutcast;

        // Stats count only when they are non-null and are not the very object
        // ListenerStats.empty() returns. With a song title, the title becomes the item title, a
        // blank line, then the song; for example Station and Live Set give Station, two line
        // separators, Live Set.
        if (metadata != null && metadata != ListenerStats.empty())
        {
            String separator = System.getProperty("line.separator");

            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The stats block has five lines: online or offline (status 0 means offline), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Artist, album and year are blanked here, so a caller that has tags must set them
        // afterwards, as the tag callback does.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // A status page that failed before is not queried again.
    private boolean shouldQueryStatus(String url)
    {
        // Only the most recent failing URL is remembered, and a null URL is never queried.
        return url != null && !url.equals(lastBadHtml);
    }

    private void startRefreshAnimation()
    {
        boolean pending;

        // Expanding the refresh item's action view shows the progress. Without the item, the
        // request is held in startProgressWhenReady until onCreateOptionsMenu picks it up.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            // The menu is not created yet; start once it is.
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation()
    {
        // Also clears a held request, so a menu built later does not start the animation.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        boolean flag = true;

        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flag = Settings.System.canWrite(this);
        }

        return flag;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; only a reported PHONE_TYPE_NONE
        // counts as having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // The request is stored before asking so onActivityResult can retry it. Confirming opens
        // the system write-settings screen for this package with request code 50. Declining,
        // dismissing, or any other button clears the stored request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestRingtone(int requestCode, final int trackIndex)
    {
        // The request is stored before the permission check, so a later onRequestPermissionsResult
        // knows which track to use.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we already have WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored request code is reused as the permission
                                        // request code, which is how onRequestPermissionsResult
                                        // picks the sound type.
                                        ActivityCompat.requestPermissions(Radio112739.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else
            {
                ActivityCompat.requestPermissions(Radio112739.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // Now we wait for onRequestPermissionResult().  Once we get that
            // call, we can come back and repeat the call to this method.

        } else
        {
            // The permission is held, so the sound can be set right away.

            switch (requestCode)
            {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code sets nothing.
                case 1:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request ends here, so the pending fields return to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type that could not be set.
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An out-of-range index gives a null item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are accepted on any device, but ringtones only
                // when hasPhone is true. The service receives the item, the playlist folder and
                // the RingtoneManager type, and reports back through SetRingtoneReceiver.
                if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    Intent sIntent = new Intent(this, SetRingtoneService.class);
                    sIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
                    sIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    sIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(sIntent);
                } else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }

            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int id = 0;

        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(id);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones requestRingtone used, and the track comes from
        // pendingTrackIndex. An empty grantResults or a denial sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(
            String label,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Cancelling the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok,buttonListener)
                .setNegativeButton(android.R.string.cancel,buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes to this playlist and to the service's playlist, which may be a different
        // object. It is saved under PLAYLIST_MODE as the enum name, so getPlaylistMode can read it
        // back with valueOf.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast is shown.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is updated through its own setter and the local playlist directly.
        // REPEAT_MODE is what PlaylistManagerReceiver applies to every loaded or expanded
        // playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        // A null or empty message shows nothing. Otherwise the single Toast is created on first
        // use with empty text, and its text is replaced before each show.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 means read the text colour from the toolbar theme; if no theme attribute resolves,
        // foregroundColor keeps its previous value. secondaryColor starts equal to foregroundColor
        // and is derived from the theme when one exists.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                foregroundColor = color;
            }
        } else
        {
            foregroundColor = color;
        }

        secondaryColor = foregroundColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), foregroundColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque shape takes the
        // colour. The title and time text take the colour directly.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(foregroundColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(foregroundColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName()
    {
        String result = "";

        result = "radio_event";

        return result;
    }

    private SharedPreferences getPrefs()
    {
        // A preferences file separate from the activity-private preferences that savePlaybackState
        // and setupRecycler use; it holds PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs =
                getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved name takes precedence. Without one, the mode comes from the current playlist,
        // then the service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
        // valueOf throw.
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        int position = -1;

        // Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
        // playlist's player state name and current index. Nothing is written before the layout
        // manager exists.
        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean equal = false;

        // False when either side is missing; otherwise isSamePlaylist decides, not object
        // identity.
        if (audioService != null && playlist != null)
        {
            equal = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return equal;
    }

    private boolean isCachedFileExisting(String path)
    {
        // Needs the bound cache service to map the cache file name to a path, then checks that the
        // file exists on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly arrived playlist to the service while keeping the service's place. Callers
        // set playlist to newPlaylist first, so prevPlaylist differs from playlist whenever the
        // service holds another instance.
        if (audioService != null && newPlaylist != null)
        {
            Playlist prevPlaylist = audioService.getPlaylist();

            if (prevPlaylist != null)
            {
                Playlist.prepare();

                if (!prevPlaylist.equals(playlist))
                {
                    // A service playing a different playlist is left untouched and does not get
                    // the new one.
                    if (!prevPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The old current index is reused when it still points at the service's
                    // current item. Otherwise the service's item is looked up in the new list,
                    // first as an item and then by URI. For example, old index 4 matching the
                    // current item gives 4, while an old index of -1 with the item at position 2
                    // of the new list gives 2.
                    int prevTrack = prevPlaylist.getCurrentIndex();

                    if (prevTrack == -1 ||
                            !AudioItem.areSame(prevPlaylist.getItem(prevTrack), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            prevTrack = newPlaylist.indexOf(audioItem);

                            if (prevTrack == -1)
                            {
                                prevTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else
                        {
                            prevTrack = -1;
                        }
                    }

                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(prevTrack))
                    {
                        newPlaylist.setCurrentIndex(prevTrack);
                    }
                }

                // Whenever the service had a playlist, the new playlist takes over the service's
                // playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int position)
    {
        // The cursor moves first, so the chosen row becomes current even when nothing can be
        // played.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The item is read through the adapter, and playback needs both the item and a connected
        // service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent sIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                sIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
                // Playback is requested by intent. If the service is not bound, the same intent is
                // used to bind, and onServiceConnected then refreshes the controls; otherwise they
                // are refreshed now. Clearing trackTitleView makes that refresh rewrite the title.
                startService(sIntent);

                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(sIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTimeText(String timeText)
    {
        // The time view is looked up lazily and cached in the field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlaybackUi()
    {
        // Acts only when the service is connected and using this playlist. A position of -1 shows
        // 0:00, and while playing, progressUpdater is scheduled 1000 ms ahead.
        if (audioService != null)
        {
            boolean uiPlaying = false;
            int currentTime = -1;

            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentTime = audioService.getPosition();

                    if (currentTime == -1)
                    {
                        setTimeText("0:00");
                    } else
                    {
                        setTimeText(TimeFormatter.format(currentTime));
                    }

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else
                {
                    setTimeText("0:00");
                }

                uiPlaying = audioService.isPlaying();
                updateControlButtons(uiPlaying);
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Are we still connected to the audio service?
            if (audioService != null)
            {
                // Runs once a second while playing, moving the seek bar when there is one, and
                // stops rescheduling itself as soon as the service is not playing.
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateControlButtons(boolean isPlaying)
    {
        // Toggle the play/pause button
        boolean playing = false;

        // Pause is shown and play hidden only when playing and the service is using this playlist;
        // in every other case play is shown.
        playing = isPlaying ? isPlayingThisPlaylist() : false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title so onSaveInstanceState can save it and the receivers can
        // compare it against the no_track text.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids match the cases in onContextItemSelected, and the item id is the row position.
        // Track info is offered only for a non-null item, ringtone only on a device with a phone,
        // and the other entries according to their flags.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasPhone())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (canSetNotification)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarm)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is handed over through the static setLoadedPlaylist before the SAVE intent
        // is sent; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.action.SAVE", null,
                this, Radio112739_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112739_playlist.json");
        Radio112739_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, as is everything that arrives before
            // the service is connected.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra carries the name of a PlaybackState constant.
                String stateString = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");

                int newPlayerType = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the new title and the pause button early, and resets the
                    // time and the seek bar to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // Playing refreshes the time and restarts the once-a-second updater through
                    // updatePlaybackUi.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                    {
                        updateControlButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // Stopped resets the time and the seek bar, shows the play button, and clears
                    // the title unless it is the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControlButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // The rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, and is 0 when the extra is
                // absent.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else
                {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else
            if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. A real title that arrives while the service is
                // stopped is blanked, unless the no_track text is currently showing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                } else
                if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }

                setTrackTitle(title);
            } else
            if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing is shown when the sound was set.
            } else
            if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should get the new playlist is decided before playlist is
                // replaced. It does when the service has no playlist or is already playing the
                // playlist being replaced.
                boolean updateService = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        updateService = true;
                    }
                }

                // Repeat is taken from the saved REPEAT_MODE and shuffle from getPlaylistMode,
                // whatever the loaded file held.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is passed through the manager's static field, not in the
                // intent.
                Playlist loaded = Radio112739_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before setupRecycler, so the new playlist already
                    // carries the service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            } else
            if ("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else
            if ("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that the playlist is not saved again, since the
                // EXPAND request already carries SAVE_AFTER_EXPANDING, and the controls are not
                // refreshed. The spinner stops even when no playlist was delivered.
                boolean updateService = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio112739_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecycler();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshAnimation();
            } else
            if ("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                /*
                 *   Do nothing for now.
                 */
            } else
            if ("com.ixlevan.usaeasylistening.Radio112739.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus. Only an expansion failure has a visible
                // effect: it stops the spinner.
                String statusString = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            // Load and save failures are not reported to the user.
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        Radio112739 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the background pass changed something and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() &&
                    changed.booleanValue() &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist shownPlaylist = activity.playlist;
            boolean changed = false;

            /*
             *   Brings the cache states of the shown playlist's tracks in line
             *   with the cache files and the audio service's playback state.
             */
            if (shownPlaylist != null && activity.cacheService != null)
            {
                // cacheEnabled decides whether a downloaded flag is kept, and downloadAllowed lets
                // queued entries start downloading.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isSameShownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and both checks below that use isCurrentTrack also test isSameShownPlaylist.
                    AudioItem currentItem = isSameShownPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();

                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < totalTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String trackId = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(trackId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);

                                // An entry flagged as downloaded loses the flag when caching is
                                // off or its file is gone. For example, a flagged track after
                                // caching was disabled is unflagged, and changed becomes true.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in state DOWNLOADED that is not flagged gets the
                                    // flag when its file exists, and drops to NONE otherwise.
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(trackId, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry starts downloading only when auto-download is on,
                                // and only for a downloadable, non-live item. A PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSameShownPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the shown playlist is marked STREAMING or
                            // PLAYING while the service plays and PAUSED while it is paused. It is
                            // left unchanged when the service is stopped.
                            if (isSameShownPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the audio service, only the downloaded flags are reconciled, using
                    // the same rules as above; no playback states change.
                    int totalTracks = activity.playlist.size();

                    for (int i = 0; i < totalTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String trackId = item.uri;

                            if (activity.cacheService.hasEntry(trackId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);

                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(trackId, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(trackId, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The Boolean reaches onPostExecute as its Object result.
            return new Boolean(changed);
        }
    }

    /**
     * Clears the lookup task and item, the same two fields showTrackInfo clears before posting.
     */
    void resetTrackInfo()  { infoTask = null; trackInfoItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
