/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService from it, mirroring the
 * service's state in the play, pause and stop buttons, the elapsed-time text and the track title.
 * The playlist is built from resource arrays directly or, when expandable, requested from
 * Radio112754_PlaylistManager. That manager's local broadcasts swap in the result, align it with
 * the service through syncPlaylistWithService and refresh the adapter. onStart binds the service
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Context menu groups route to sharing, caching, playback and a ringtone chain that runs through
 * write-settings, the storage permission and SetRingtoneService.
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

/**
 * The activity itself is the adapter's item-click and context-menu listener and the click listener
 * of the control buttons. Clicks are routed by view id in onClick. Context menu choices are routed
 * by group id in onContextItemSelected, where the menu item id carries the list position.
 */
public class Radio112754 extends AndromoActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen. isParentReachable passes it this activity and the
     * string "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The value -1 means unset; onCreate replaces it with StationNames.getDefaultId. The same
     * value is later passed to StationNames.getName when a share text has to fall back to the
     * station name.
     */
    int accentColor = -1;
    /**
     * Holds the pending sound request (1, 2 or 3 from the context menu group) while the
     * write-settings screen or the permission dialog is open. -1 means nothing is pending, and
     * every result path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * List position of the track that the pending sound request applies to, kept alongside
     * permissionRequestCode and reset to -1 with it.
     */
    private int permissionTrackIndex = -1;
    private boolean cacheBound;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting is set as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags decide which context menu entries exist. With ringtone, notification and
     * alarm set to false, only the share entry is added by onCreateItemContextMenu, and
     * onContextItemSelected also refuses groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;
    /**
     * Visibility that the next blink tick applies to the time view; it is flipped after every
     * tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every runnable posted to it runs on the UI thread. showTrackInfo and the dialog callbacks
     * use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position once a second. It reschedules itself only while isPlaying() is
     * true, so the loop ends on its own when playback pauses or stops. A position of -1 means the
     * service has no position, and the text then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // When a seek bar exists, both it and the time text are updated, and the next tick is
            // posted on the seek bar. Otherwise only the time text is updated and the tick is
            // posted on the time view.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            showsCurrentTime();
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(formatTime(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * A non-null reference means the receiver is registered with the LocalBroadcastManager.
     * onStart creates and registers each one only when it is null, and onStop unregisters it and
     * sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These fields are the contents of the track-info dialog (id 2). setTrackInfo fills them,
     * onPrepareDialog reads them, and they are written to the saved-state bundle so the dialog can
     * be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and finding it on restore makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. Cancelling the progress dialog cancels it, onDestroy cancels it, and
     * showTrackInfo drops it.
     */
    TrackInfoTask currentTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * URL whose listener-stats fetch last reported an error. isNewHtml returns false for it, so
     * later info requests for that URL skip the fetch and show empty stats. The key "LastBad7Html"
     * is shared by onSaveInstanceState and onCreate and must stay identical in both.
     */
    volatile String lastBadHtml;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. refreshProgressVisible
     * records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressVisible;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and the stop handling compares it against the no_track string.
     */
    private String statusText;
    private int displayRotation = -1;
    private boolean playlistExpandable;
    /**
     * A track index from the launching intent, or -1. It is consumed once, by whichever of
     * onServiceConnected or refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 on a fresh launch that did not come from a notification. It is
     * consumed by the same two methods as autoPlayTrack.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service instance. Storing it lets later calls go straight to
            // the service object instead of only through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsCurrentTime();
            updatePlaybackUi();
            // When the service is paused on this same playlist, the time text starts blinking
            // straight away on reconnect.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as ours, the activity adopts the service's instance so both share one current
            // index and state. If the service holds nothing, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play never interrupts playback. It is allowed only when the service is
                // stopped, or paused on a different playlist. For example, if the service is
                // playing another station, both checks are false and no track is started.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence over the generic track-0
                // request. Both flags are cleared either way, so a later rebind after onStart does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared "audio_cache.dat" file, then folds in the
            // entries from this screen's own "Radio112754_cache.dat" file, which is then deleted.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112754_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped because it cannot run once the cache service is gone.
            pendingPlaylistLoader = null;
            isCacheEnabled();
        }
    };
    private LocalBroadcastManager broadcastManager;
    private PlaylistLoader pendingPlaylistLoader;
    private View trackInfoView;
    // Toggles the elapsed time display to make it blink while paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The view takes the current flag's visibility and the flag is then inverted, so
                // consecutive ticks alternate between visible and invisible. stopBlinking forces
                // the view visible again.
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    boolean showingTrackInfo;

    /**
     * Builds the share text for one track. Example: title "Song", album "A", no artist and year
     * "1999" gives "Song (A, 1999)". Title "Song" with only artist "B" gives "Song (B)". For a
     * remote track the URI is appended after a space. Without a title, only the URI is used. A
     * null track yields listening_to formatted with "", which callers compare against to detect an
     * empty result.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += "" + title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText += title;
                }
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            } else {
                String trackUrl = track.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[] { nowPlayingText });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio112754_activity_title);
        // The controls layout is inflated into the stub before the buttons are looked up, because
        // play, pause and stop live in that inflated layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with its own id.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already cached, and gets this activity as its
        // click listener when found. A missing button is tolerated.
        if (this.playButton == null) {
            this.playButton =
                    (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton =
                    (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The adapter is not attached here. refreshList attaches it once a playlist exists, and
        // that may be later, after a manager broadcast.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or an info fetch was in
        // progress. It chooses a playlist load age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored status text is pushed to the title view at once so the controls do
                // not show a blank title until the service reports.
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean wrongLaunchMode = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The intent extras are read only on a fresh start, so a rotation does not replay
            // auto-play. A launch with "fromNotification" set suppresses the generic track-0
            // auto-play.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            wrongLaunchMode = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = savedInstanceState == null && !wrongLaunchMode;
        // There are three cases. If the manager is idle and the playlist is expandable, a load is
        // requested and the result arrives by broadcast. If it is idle and not expandable, the
        // playlist is built from resources right here. If the manager is busy, the activity waits
        // for its broadcast.
        if (!Radio112754_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112754_track_types,
                    R.array.Radio112754_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours (1000 × 60 × 60 × 24), or 0
                // while track info is showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The non-expandable playlist is built synchronously from the four resource
                // arrays, with the saved shuffle mode, repeat off and this class as owner. It is
                // then shown at once through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112754/radio_playlist_485542_504518_112754";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio112754_track_files, R.array.Radio112754_track_titles,
                        R.array.Radio112754_track_descriptions, R.array.Radio112754_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the bundle value is kept. If the manager is expanding, the refresh
            // spinner is restored.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112754_track_types,
                        R.array.Radio112754_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio112754_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust audio stream 3 while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes the text color come from the toolbar theme until onToolbarSwatchReady
        // supplies a real one.
        this.applyToolbarColor(-1);
    }

    /**
     * Each key written here must match the key read back in onCreate. The scroll offset is taken
     * from the live scroll view only while the info dialog is showing; otherwise the last stored
     * offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * A background of -1 means no swatch color, and the control strip keeps its current
     * background. The text color is passed on either way and applied to the icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout audioControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    /**
     * -1 selects the toolbar theme's text color, and any other value is used as it is. The play,
     * pause and stop icons are tinted with SRC_IN, so only their opaque pixels take the color. The
     * title and time labels get the same color, and the secondary color is derived from the theme
     * on top of it.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.textColor = toolbarTextColor;
        }
        this.secondaryTextColor = this.textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.textColor);
        }
        ImageView playImage =
                (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)this.findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        playImage = (ImageView)this.findViewById(R.id.stop);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared helper for this activity and the "material" key; the
        // base class decides what to do with it.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio112754_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The base implementation is not called, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding carries the START action and player-type extra 3, with flag 1
     * (Context.BIND_AUTO_CREATE), so the service is created if it is not running. The connection
     * callback then finishes the setup. Receivers go through LocalBroadcastManager and so see only
     * broadcasts sent inside this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // This does nothing until the service is connected; onServiceConnected calls it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager to be saved, unless the manager is
        // already saving or expanding, in which case it will write its own result.
        if (this.playlistExpandable && (!Radio112754_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again on return.
        // Because updatePlaybackUi sets the title only when trackTitleView is null, this also
        // makes the title refresh after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears the deferred-spinner flag, so a stale progress request
        // is not replayed by the next onCreateOptionsMenu.
        this.stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and the playlist's current track and state on every pause,
        // before the screen can be killed.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item cleared so a late callback finds nothing
        // to show. The blink timer is stopped and the service reference released before the base
        // class tears down.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.blinkTask.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed from the manager's
        // last status. EXPANDED triggers a new expansion, and SAVED triggers a load of the saved
        // file if it is at most 24 hours old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112754_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with value 2 (MenuItem.SHOW_AS_ACTION_ALWAYS) and given
        // its icon. Otherwise the item is removed.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for playlists that can be refreshed, and is remembered so
        // the spinner can be expanded into it. A spinner requested before the menu existed is
        // shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressVisible) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist and are then marked handled. The shuffle items change the
        // mode but are left unhandled, so the base class also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The share text comes from one of three sources, in order. First the service's
            // now-playing text when it has a track (the no_track placeholder is skipped), followed
            // by the URI for a remote track. Next the playlist's current item. Last the station
            // name.
            case R.id.share: {
                Intent shareIntent;
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                            (!title.equals(this.getString(R.string.no_track)))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty text, or the listening_to template filled with an empty string, means
                // nothing useful was found, so the station name is used instead.
                if (nowPlayingText.length() == 0 || nowPlayingText.equals(this.getString(R.string.listening_to, ""))) {
                    String stationName = StationNames.getName(this, this.accentColor);
                    nowPlayingText = this.getString(R.string.listening_to, new Object[] { stationName });
                }
                // Sends a plain-text ACTION_SEND intent and lets the system pick the app that
                // receives it.
                if ((shareIntent = new Intent("android.intent.action.SEND")) != null) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    this.startActivity(shareIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and playback state are saved before the playlist is rebuilt,
                // so refreshList can scroll back to the same spot.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio112754.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Every entry encodes its action in the group id and the list position in the item id.
     * onContextItemSelected reads both back. An invalid position adds nothing, and the info entry
     * exists only when the track is found.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 also needs a phone radio; isGsmPhone is false when the device reports phone
            // type 0.
            if (this.ringtoneAllowed && this.isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int order = item.getItemId();
        // An item id of -1 carries no list position, so the base class handles it.
        if (order == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For the sound groups, write-settings access is checked first. If it is granted, the
            // storage permission step runs directly. Otherwise the user is sent to the system
            // settings screen, and onActivityResult resumes the chain with the stored type and
            // position.
            case 1: {
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, order);
                } else {
                    this.showWriteSettingsDialog(1, order);
                }
                break;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, order);
                } else {
                    this.showWriteSettingsDialog(2, order);
                }
                break;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, order);
                } else {
                    this.showWriteSettingsDialog(3, order);
                }
                break;
            }
            // Builds the share text for the chosen track; the station name is used when the track
            // yields nothing. A missing track or playlist shows an error toast instead.
            case 4: {
                if (!this.shareAllowed) break;
                Intent shareIntent = null;
                int errorMessageResId;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null) {
                        String nowPlayingText = this.buildNowPlayingText(track);
                        if (nowPlayingText.equals(this.getString(R.string.listening_to, ""))) {
                            String stationName = StationNames.getName(this, this.accentColor);
                            nowPlayingText = this.getString(R.string.listening_to, new Object[]{stationName});
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    } else {
                        errorMessageResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessageResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // The chosen track is stored as pending and progress dialog 3 is shown. Its
            // onPrepareDialog then starts the fetch for that track.
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null) {
                        boolean streamIsLive = track.type.isLiveStream();
                        pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download, then play. A PLAY intent for this track and player type 3 is wrapped in a
            // PendingIntent and handed to the cache service, together with a load intent for the
            // saved playlist. Each PendingIntent gets a new request code from RequestCodes.next(),
            // so earlier ones are not reused. Live streams and non-downloadable tracks are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        int streamIntentId = RequestCodes.next();
                        Playlist sourcePlaylist = this.playlist;
                        String title = track.title;
                        Intent streamIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this,
                                AudioService.class);
                        streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", order);
                        streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                        if (sourcePlaylist != null) {
                            streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112754_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio112754_PlaylistManager.createLoadIntent(this,
                                "Radio112754_playlist.json");
                        streamIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, streamIntentId, streamIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service receives the download directly. Otherwise the same
                        // request is sent as a DOWNLOAD intent that starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }
                        Radio112754.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only, with auto-play off. The same rules apply: the track must be
            // downloadable and not a live stream.
            case 12: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(order);
                Radio112754.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the service holds this playlist and the chosen position is its
            // current track. Auto-play is turned off first.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean trackIsCurrent =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(order);
                    if (trackIsCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean trackIsCurrent =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    (this.playlist.isCurrentIndex(order));
                    if (trackIsCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            }
            // Resets the saved playback progress of a track to 0. If the track is current,
            // playback is stopped as well. The list is redrawn whenever a reset happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean trackIsCurrent =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    (this.playlist.isCurrentIndex(order));
                    boolean listNeedsUpdate = false;
                    if (trackIsCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            String url = this.playlist.getUri(order);
                            this.audioCacheService.setItemProgress(url, 0);
                        }
                        listNeedsUpdate = true;
                    } else if (this.audioCacheService != null) {
                        String url = this.playlist.getUri(order);
                        this.audioCacheService.setItemProgress(url, 0);
                        listNeedsUpdate = true;
                    }
                    if (listNeedsUpdate) {
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(order);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio112754.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            boolean serviceBusy;
            int id = view.getId();
            // Play hands our playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int index =
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Radio112754.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                serviceBusy = this.isServicePlayingThisPlaylist();
                if (serviceBusy) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                serviceBusy = this.isServicePlayingThisPlaylist();
                if (serviceBusy) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed to setSoundWithPermission. Codes 1, 2 and 3
        // map to applySoundToTrack types 1, 2 and 4. A result of 0
        // (PackageManager.PERMISSION_GRANTED) proceeds. An empty result array, as on cancel, does
        // nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySoundToTrack(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySoundToTrack(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySoundToTrack(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, including for codes passed to the
        // base class.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by showWriteSettingsDialog.
        // If access was granted, the stored request continues into the storage permission step.
        // Otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
                // showingTrackInfo, so a later save does not reopen the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Radio112754.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio112754.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, clears the pending item and discards the
                // managed dialog. All of this happens only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio112754.this.currentTask != null) {
                            Radio112754.this.currentTask.cancel(true);
                            Radio112754.this.currentTask = null;
                            Radio112754.this.pendingTrackItem = null;
                            Radio112754.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog on each show. The title falls back to track_has_no_title. The
        // artist, album, year, stats and description sections each show a heading, a rule and text
        // when the value is non-empty, and are hidden otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                String title = this.trackInfoTitle;
                if (titleText != null) {
                    if (title != null && title.length() > 0) {
                        titleText.setText((CharSequence)title);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View underline = this.trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                String trackInfo = this.trackInfoArtist;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText((CharSequence)trackInfo);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                underline = this.trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                trackInfo = this.trackInfoAlbum;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText((CharSequence)trackInfo);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                underline = this.trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                trackInfo = this.trackInfoYear;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText((CharSequence)trackInfo);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = this.trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                trackInfo = this.trackInfoShoutcast;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText((CharSequence)trackInfo);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                underline = this.trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                trackInfo = this.trackInfoDescription;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText((CharSequence)trackInfo);
                        titleText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after
                        // layout, when the scroll view knows its content height. The restore
                        // happens only inside the description branch.
                        final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable(){

                                @Override
                                public void run() {
                                    scroller.scrollTo(0, Radio112754.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item. Live streams get listener stats, unless their
            // URL failed before, in which case empty stats are shown at once. Other tracks are
            // read from the assets when isAsset() is true, or from the stream otherwise.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                final String url = item.uri;
                if (item.type.isLiveStream()) {
                    ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback(){

                        @Override
                        public void onLoaded(ListenerStats result) {
                            Radio112754.this.showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(String data, int reason) {
                            Radio112754.this.lastBadHtml = data;
                        }

                        // Dialog removal is posted to the handler so it runs on the UI thread
                        // after the current call returns.
                        public void onCancel() {
                            if (Radio112754.this.handler != null) {
                                Runnable cleanup = new Runnable(){

                                    @Override
                                    public void run() {
                                        Radio112754.this.removeDialog(3);
                                    }
                                };
                                Radio112754.this.handler.post(cleanup);
                            }
                        }
                    };
                    if (!this.isNewHtml(url)) {
                        this.showTrackInfo(item, ListenerStats.empty());
                    } else {
                        this.pendingTrackItem = item;
                        ListenerStatsTask task = new ListenerStatsTask(callback);
                        this.currentTask = task;
                        task.execute(new String[]{url});
                    }
                } else {
                    this.pendingTrackItem = item;
                    // The callback shows the dialog from the item with empty stats, so only the
                    // title and description are filled.
                    TrackInfoCallback callback = new TrackInfoCallback(){

                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            Radio112754.this.showTrackInfo(item, ListenerStats.empty());
                        }

                        public void onCancel() {
                            if (Radio112754.this.handler != null) {
                                Runnable cleanup = new Runnable(){

                                    @Override
                                    public void run() {
                                        Radio112754.this.removeDialog(3);
                                    }
                                };
                                Radio112754.this.handler.post(cleanup);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.currentTask = task;
                        try {
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path is the playlist folder plus the URL. For example,
                            // folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
                            // folder gives just "a.mp3".
                            String assetPath = folder != null && !("".equals(folder)) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                Runnable taskRunnable = new Runnable(){

                                    @Override
                                    public void run() {
                                        Radio112754.this.showTrackInfo(item, ListenerStats.empty());
                                        Radio112754.this.removeDialog(3);
                                    }
                                };
                                this.handler.post(taskRunnable);
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.currentTask = task;
                        task.execute(new String[]{url});
                    }
                }
            } else if (this.handler != null) {
                Runnable taskRunnable = new Runnable(){

                    @Override
                    public void run() {
                        Radio112754.this.removeDialog(3);
                    }
                };
                this.handler.post(taskRunnable);
            }
        }
    }

    /**
     * The task state is cleared right away, in the caller's thread. The dialog swap is posted so
     * it runs on the UI thread: the progress dialog is removed, the fields are filled, the scroll
     * is reset to the top, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio112754.this.removeDialog(3);
                    Radio112754.this.setTrackInfo(item, stats);
                    Radio112754.this.trackInfoScrollY = 0;
                    Radio112754.this.showingTrackInfo = true;
                    Radio112754.this.showDialog(2);
                    Radio112754.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title gets a blank line and the stream's song title when that title is
     * non-empty. Five lines follow: online or offline status, current and unique listeners, peak,
     * maximum and bitrate. A non-zero status counts as online. Artist, album and year are always
     * cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem track, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + stats.getSongTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = track.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Returns false without the cache service or with a null or empty path; otherwise the file at
     * the service's cache path must exist on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    // Adopts the service's current position when the newly loaded playlist matches the one being played.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds an equal playlist, the index step is skipped. If it
                // holds an unrelated one, the method returns without touching the service at all.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index matches
                    // the item the service is on. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URI. If both lookups miss, the
                    // index is -1 and the current index is not moved.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, and the service is then
                // switched to it.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * These fixed answers configure the screen: no seek bar, elapsed time and now-playing text
     * shown, and the cache features off.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsCurrentTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Reads the stored repeat mode name, defaulting to OFF. Enum valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        return Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view exists, and the view is then forced visible so it
        // does not stay hidden on an off tick.
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, in this
            // activity's private preferences, where refreshList reads it back. The playlist's
            // state name and current track are added, and commit writes the file synchronously.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        AudioService.PlaybackState state = this.playlist.playerState;
                        String stateName = state.name();
                        editor.putString("playerState", stateName);
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter listAdapter = new AudioListAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio112754);
            this.recyclerView.setAdapter(listAdapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Pending auto-play is consumed here when the playlist arrives after the service
        // connected. It follows the same stopped, or paused-on-another-playlist, rule as
        // onServiceConnected.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        boolean needPlay = false;
        if (this.autoPlayTrack >= 0) {
            boolean playlistsEqual = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && (!playlistsEqual))) {
                needPlay = true;
            }
            if (needPlay) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
        } else if (this.autoPlayPending) {
            boolean playlistsEqual = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && (!playlistsEqual))) {
                needPlay = true;
            }
            if (needPlay) {
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the repeat and shuffle modes, separate from the
        // getPreferences(0) file that holds the list position.
        return this.getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved mode wins. Without one, the mode comes from the playlist, then from the service,
        // then defaults to SEQUENTIAL.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.action.SAVE", null, this,
                Radio112754_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112754_playlist.json");
        // The playlist is passed through the manager's static slot before the SAVE intent starts
        // it, so the service finds it there when it runs.
        Radio112754_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23, write-settings access is treated as granted; from API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * false when either side is null.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean isSame = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist sourcePlaylist = this.audioService.getPlaylist();
            isSame = this.playlist.isSamePlaylist(sourcePlaylist);
        }
        return isSame;
    }

    private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if (manager == null) {
            return true;
        }
        // Phone type 0 means no phone radio. A missing TelephonyManager is treated as having one.
        return manager.getPhoneType() != 0;
    }

    private void updateRefreshProgress() {
        // With the menu item available, its action view is expanded as the progress indicator.
        // Without it, the request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressVisible = false;
        } else {
            this.refreshProgressVisible = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressVisible = false;
    }

    private String getSoundTypeName(int type) {
        int messageResId;
        // Maps applySoundToTrack types to labels: 1 ringtone, 2 notification sound, 4 alarm sound.
        // Any other value throws, and 3 is never passed because request 3 is turned into type 4
        // first.
        switch (type) {
            case 1: {
                messageResId = R.string.ringtone;
                break;
            }
            case 2: {
                messageResId = R.string.notification_sound;
                break;
            }
            case 4: {
                messageResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(messageResId);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio112754_PlaylistManager.class);
        // A base playlist with the same path, source, modes and owner is placed in the manager's
        // static slot. The resource ids of the four arrays go in the intent. With
        // SAVE_AFTER_EXPANDING set, the manager writes the result to the JSON file. The spinner
        // runs until an EXPANDED or ERROR_EXPANDING broadcast, or onStop.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112754/radio_playlist_485542_504518_112754";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio112754_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112754_track_files);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112754_track_titles);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112754_track_descriptions);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112754_track_types);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112754_playlist.json");
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so the saved state still carries it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView =
                    (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)title);
        }
    }

    private void updatePlaybackUi() {
        if (this.audioService == null) {
            return;
        }
        // The controls follow the service only while it holds this playlist. The title is taken
        // from the service only when the title view is not yet cached. The one-second poller
        // starts when the service is playing.
        boolean usingService = this.isServicePlayingThisPlaylist();
        if (usingService) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    String title = this.audioService.getNowPlayingText();
                    this.setTrackTitle(title);
                }
                int position = this.audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) :
                        "0:00";
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.action.LOAD", null, this,
                Radio112754_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112754_playlist.json");
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        this.startService(intent);
    }

    private void setSoundWithPermission(int type, int trackIndex) {
        // The type doubles as the permission request code, so onRequestPermissionsResult can tell
        // the sound types apart. A non-zero check result means the storage permission is missing.
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            boolean shouldExplain =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the system asks for an explanation, the request is made only after the user
            // presses OK (which == -1, DialogInterface.BUTTON_POSITIVE). Cancel and back clear the
            // pending request.
            if (shouldExplain) {
                String messageText = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio112754.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio112754.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Radio112754.this.permissionRequestCode = -1;
                                Radio112754.this.permissionTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio112754.this.permissionRequestCode = -1;
                        Radio112754.this.permissionTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(messageText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already granted, the sound is applied directly, with request 3
            // becoming type 4, and the pending request is cleared.
            switch (type) {
                case 1: {
                    this.applySoundToTrack(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.applySoundToTrack(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.applySoundToTrack(trackIndex, 4);
                }
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showWriteSettingsDialog(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        String messageText = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        // OK opens the system write-settings screen for this package with request
                        // code 50, and onActivityResult continues from there.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri packageUri = Uri.parse("package:com.ixlevan.usaeasylistening");
                        intent.setData(packageUri);
                        Radio112754.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio112754.this.permissionRequestCode = -1;
                        Radio112754.this.permissionTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio112754.this.permissionRequestCode = -1;
                Radio112754.this.permissionTrackIndex = -1;
            }
        };
        this.showPermissionDialog(messageText, listener, cancelListener);
    }

    private void playTrack(int index) {
        AudioItem track = null;
        if (this.playlist != null) {
            // The playlist's current index is set first, but the track itself is read from the
            // adapter. Without an adapter, a track or a service, nothing is played.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (listAdapter != null) {
            track = (AudioItem)listAdapter.getItem(index);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi pull the new now-playing text.
            // If the service is not bound yet, the play intent is also used to bind it.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service, the local playlist and the preferences, so it
        // survives reloads and restarts. The toast appears only for a non-empty message.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Both the local playlist and the service's playlist, which may be a different instance,
        // get the new shuffle mode before it is saved.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist sourcePlaylist = null;
        if (this.audioService != null) {
            sourcePlaylist = this.audioService.getPlaylist();
        }
        if (sourcePlaylist != null) {
            sourcePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick repeated toggles update a single
            // message instead of queueing several.
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)message);
                this.toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            // The time view is looked up lazily and cached. Nothing is shown when the layout lacks
            // it.
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText((CharSequence)text);
        }
    }

    private void applySoundToTrack(int index, int type) {
        // Requires external storage in the "mounted" state. Live streams are refused. A ringtone
        // (type 1) is refused on a device without a phone radio. Otherwise SetRingtoneService gets
        // the track, its folder and the type, and reports back by broadcast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }
                if (track != null) {
                    boolean streamIsLive = track.type.isLiveStream();
                    if (streamIsLive) {
                        int messageResId = R.string.unable_to_set_live_stream;
                        String toastText = this.getString(messageResId, new Object[] { this.getSoundTypeName(type) });
                        Toast.makeText((Context)this, (CharSequence)toastText, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isGsm = this.isGsmPhone();
                        boolean offWifi = (!isGsm) && (type == 1);
                        if (offWifi) {
                            Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent((Context)this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    int messageResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText((Context)this, messageResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageResId = R.string.error_no_playlist;
                Toast.makeText((Context)this, messageResId, Toast.LENGTH_LONG).show();
            }
        } else {
            int messageResId = R.string.unable_to_set_no_external_storage;
            String soundTypeName = this.getSoundTypeName(type);
            String toastText = this.getString(messageResId, new Object[] { soundTypeName });
            Toast.makeText((Context)this, (CharSequence)toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only while the service is playing this playlist; in every
        // other case play is shown.
        boolean usingService = isPlaying && this.isServicePlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (usingService) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (usingService) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
            boolean attachToService = false;
            if ("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to reattach is decided before the playlist field is replaced. That is
                // the case when the service has no playlist or holds the one being replaced.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                // Repeat mode is the saved REPEAT_MODE on every load, while the shuffle mode
                // comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist is read from the manager's static slot. It replaces ours, is
                // aligned with the service, shown, and handed back to be saved.
                Playlist loadedPlaylist = Radio112754_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsCurrentTime();
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing is saved yet, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                // Same steps as a load, except the manager has already saved the expanded result.
                // The refresh spinner is stopped even when no playlist came back.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio112754_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaeasylistening.Radio112754.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            isCacheEnabled();
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button, a steady "0:00" and a zero
                    // seek bar. Stopped resets progress and clears the title unless it already
                    // reads no_track. Playing refreshes the controls and starts the poller. Paused
                    // shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        showsSeekBar();
                        showsCurrentTime();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can show its track's
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            // The reported position is shown directly, and a missing extra counts as 0.
            if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showsCurrentTime();
                int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast's message replaces the title; a missing message leaves the title
            // unchanged.
            if (!"com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the playlist and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Radio112754 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a cache service. With the audio service known, each
            // track's stored state is reconciled with playback too. Without it, only the
            // downloaded flags are checked.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        // A downloaded flag whose file is gone, or whose cache is off, is cleared.
                        // A DOWNLOADED state without the flag either gets the flag, if the file
                        // exists, or falls back to NONE.
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The status comes from the cache item read before the flag updates.
                            // QUEUED starts a download when auto-download is on and the track
                            // allows it. A PLAYING or STREAMING mark on a track that is not
                            // current becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused. Any other service state leaves its status
                        // alone.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        if (!activity.audioCacheService.hasEntry(url)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the same task fields that showTrackInfo clears, without touching any dialog.
     */
    void resetTrackInfo()  { currentTask = null; pendingTrackItem = null; }
    void updateTrackInfoViews()  { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog()  { }
}
