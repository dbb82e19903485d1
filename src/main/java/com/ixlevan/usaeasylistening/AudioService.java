/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start intents and by calls
 * from bound screens, and reports each change through local broadcasts. A PLAY naming a playlist
 * the service does not hold is parked in the pending fields while its load PendingIntent is sent;
 * onPlaylistLoaded later finishes it on the main thread. playCurrent releases the old player and
 * prepares a new one asynchronously, onPrepared starts it or parks it paused, onCompletion
 * advances the playlist, and errors stop with an ERROR broadcast. setState mirrors each state into
 * the playlist, the notification and a broadcast.
 */
package com.ixlevan.usaeasylistening;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with {@link MediaPlayer}. Bound by the station screens for its
 * state, started with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and answering with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing counts as playing for isPlaying and isStreaming; only Stopped means no track is
     * loaded.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixlevan.usaeasylistening.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";

    /** the running service, for the playlist managers' static hooks */
    private static volatile AudioService instance;

    /** the type of player the screens asked for */
    public int playerType;

    /**
     * Bound to the main looper, so runnables posted from a playlist manager's worker thread run on
     * the main thread, as onStartCommand does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A fresh player is made for every track and released before the next, so callbacks compare
     * against it to ignore a discarded one.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private boolean autoPlay;
    /**
     * Set when a pause arrives during Preparing; onPrepared then stays Paused instead of starting.
     * Each new track and each repeated PLAY clear it.
     */
    private boolean pauseWhenPrepared;

    /** a PLAY for a playlist the service does not hold yet, played once it is loaded */
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY is parked; onPlaylistLoaded falls back to 0 when it is not a valid index of
     * the loaded playlist.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Only clears the static reference if a newer instance has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing but return START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        // The player type changes only when the extra is present, so plain control intents keep
        // the last value.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent(null);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent(null);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new intents are waiting.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A first or different playlist id defers the play: the request is remembered and the load
        // PendingIntent, if any, is sent.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // play once the playlist manager has loaded that playlist
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // With no new playlist id and no playlist there is nothing to play.
        if (playlist == null) {
            return;
        }
        // A negative index asks to continue: a paused track resumes, a preparing or playing one
        // keeps going with any pending pause dropped, and only a stopped player starts a track.
        if (index < 0) {
            if (state == PlaybackState.Paused && player != null) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped) {
                pauseWhenPrepared = false;
                return;
            }
            // An invalid current index falls back to track 0; a valid one, say 3, plays track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        } else if (index == playlist.getCurrentIndex() && currentItem != null
                && currentItem == playlist.getItem(index) && state != PlaybackState.Stopped) {
            // the same track again, as when a play-after-download intent is sent twice
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // Any other index, including the current one after a stop or a playlist change, restarts
        // from that track.
        playlist.setCurrentIndex(index);
        playCurrent(title);
    }

    /** Plays the playlist's current item; stops when there is none. */
    private void playCurrent(String title) {
        // The old player is released first so its late callbacks fail the identity check and
        // cannot touch the new track.
        release();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // The text prefers the PLAY's title, then the item's title, then its URI; a null title and
        // an empty item title show the URI.
        nowPlayingText = title != null && title.length() > 0 ? title
                : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        pauseWhenPrepared = false;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Preparing already puts the service in the foreground before the data source is opened.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder: folder news and uri a.mp3 open
                // news/a.mp3; an empty folder uses the uri alone.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
        // Screens get position 0 for the new track whether it starts or is parked paused.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    /** At the end of a track: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // AUTOMATIC lets the playlist apply its repeat mode; an invalid index afterwards means the
        // list ran out.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrent(null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        String title = nowPlayingText;
        stop();
        // The message is unable_to_play formatted with the text of the track that failed.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    private void pause() {
        // Only a playing track is paused now; a preparing one is paused when ready, and a paused
        // or stopped one is left alone.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Paused is set only by pause and onPrepared, which both hold a player, so callers reach
        // here with one.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        currentItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Leaving the foreground with true also removes the notification.
            stopForeground(true);
        } else {
            // Every other state reposts the notification, so its icon and ongoing flag follow
            // Playing, Preparing or Paused.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** The notification shown while a track is loaded; it opens the playlist's screen. */
    private Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so doing it on every build on
        // Android O and later is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        // The playlist id doubles as the class name of the screen to open; without one the
        // notification opens nothing.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for the same
            // screen is kept and its extras replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without interrupting playback; with auto play on, plays its current track. */
    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist takes over without touching the player; a running track keeps playing
        // until a later command.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
            // Auto play only starts a track when nothing is loaded.
            if (autoPlay && state == PlaybackState.Stopped) {
                playCurrent(null);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** @return true while a track is loaded */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return true when the current track plays from the network */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /** @return the position in the current track in milliseconds, -1 when unknown */
    public int getPosition() {
        // A preparing or stopped player has no usable position, giving -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string when stopped or before any text is set.
        return state != PlaybackState.Stopped && nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** @param autoPlay true to play a playlist's current track as soon as it is set */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Stops and releases the current track. */
    public void stopPlayback() {
        stop();
    }

    /**
     * Called by a playlist manager, on its worker thread, when it loaded a playlist: completes a
     * PLAY that waited for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once so the posted task uses the same instance even if it
        // changes meanwhile.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist nobody waited for, or a pending id already served, is ignored.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // The parked index is used when valid in the loaded playlist, otherwise track
                    // 0.
                    loaded.setCurrentIndex(loaded.isValidIndex(service.pendingIndex) ? service.pendingIndex : 0);
                    service.playCurrent(service.pendingTitle);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it expanded from. The
     * playing playlist stays: the screens hand the expanded one over with {@link #setPlaylist}.
     */
    static void onPlaylistExpanded(Playlist source) {
    }
}
