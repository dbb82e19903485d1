/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping its controls in step through local broadcasts. onCreate either builds the
 * playlist straight from resource arrays or, for an expandable playlist, asks
 * Radio112750_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result and syncs it with the service. onStart binds the service and registers three receivers,
 * and onStop unregisters them and unbinds, so service updates reach the screen only between those
 * two calls. Context-menu entries open track-info dialogs backed by async lookups, set a track as
 * a ringtone, notification or alarm sound after permission checks, share it, or manage cached
 * downloads. Track-info text and refresh-menu flags survive recreation through the instance
 * bundle, while list scroll and player state go to SharedPreferences.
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
 * Implements both adapter callbacks so the AudioListAdapter built in refreshPlaylistView can
 * report row taps to onItemClick and context-menu creation to onCreateItemContextMenu; the same
 * object also handles clicks on the play, pause and stop buttons.
 */
public class Radio112750 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
AudioListAdapter.ContextMenuListener{

	/**
	 * -1 marks "not chosen yet"; onCreate replaces it with StationNames.getDefaultId, and the
	 * sharing code passes it to StationNames.getName when it has no track text to share.
	 */
	int accentColor = -1;

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio112750_activity_title);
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
	protected boolean isParentReachable() {

		// The shared static ParentChecker decides reachability of the parent screen; "material" is
		// passed through unchanged.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Keys in the activity's own getPreferences file, written together by savePlaybackState;
	 * refreshPlaylistView reads PREF_LAST_LIST_INDEX back to restore the list's scroll position.
	 */
	private static final String PREF_LAST_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LAST_LIST_INDEX = "listIndex";

	/**
	 * Keys of the instance-state bundle; onSaveInstanceState writes each one and onCreate reads
	 * the same key back, so renaming one side without the other silently loses that value after
	 * rotation.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7 = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS_WHEN_REFRESH_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * These two keys are read from the launching Intent rather than from the saved bundle.
	 */
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * The three sound codes do double duty: setAsSound switches on them to pick a RingtoneManager
	 * type and also passes them as the permission request code, so onRequestPermissionsResult can
	 * tell which sound was being set.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound assignment.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog API; onCreateDialog builds each dialog once and
	 * onPrepareDialog refills it before every showing.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_INFO_LOADING = 3;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, stored even when the title view is missing so
	 * onSaveInstanceState can keep it; the Stopped handling compares it with the no_track string.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheTask cacheTask;

	/**
	 * Inflated once in onCreateDialog for DIALOG_INFO; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog contents, written by showTrackInfo and the bundle restore and read by
	 * onPrepareDialog; an empty or null entry hides that whole row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending; it is saved under KEY_GETTING_TRACK_INFO so a
	 * lookup interrupted by recreation is noticed in onCreate.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewTrackInfo compares a live stream's uri with this value and skips the listener-stats
	 * lookup on a match; volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from Radio112750_PlaylistManager instead of being built in
	 * place; it gates the refresh menu, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not started from a notification; whichever of
	 * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
	 * it and clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that updateRefreshMenu ran before the menu existed, so onCreateOptionsMenu expands
	 * the refresh item once it is inflated.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be visible; both dialog buttons and cancel clear it so a
	 * recreated activity does not show it again.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader pendingLoader;

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView trackTitleView;

	/**
	 * Remember which sound type and track wait on a permission or settings result; -1 means
	 * nothing is pending, and every exit path of the permission flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding is set before bindService so a
	 * second onStart does not bind again, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;


	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean serviceBinding = false;

	/**
	 * Gate the context-menu entries; onContextItemSelected checks the same flag again before
	 * acting, so a disabled action does nothing even if its menu item reaches it.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Which visibility the next blinker tick applies; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Built in the constructor because it reschedules itself by referring to this field.
	 */
	private Runnable progressRunnable;


	/**
	 * Track index from the launching Intent on a fresh create, else -1; it takes priority over
	 * autoPlayPending and is cleared once consumed.
	 */
	private int autoPlayTrack = -1;

	// Toggles the visibility of the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * progressRunnable polls the service once per second. It reposts itself only while isPlaying()
	 * is true, so pausing or stopping ends the loop without explicit cancellation; a position of
	 * -1 means the service has no position and is shown as "0:00". When no seek bar is cached it
	 * posts through timeCurrentView instead.
	 */
	public Radio112750(){

		progressRunnable = new Runnable(){

			public void run(){

				if (audioService != null){
					if (seekBar != null){
						int position = audioService.getPosition();
						if (position != -1){
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else{
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()){
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
					else{
						int position = audioService.getPosition();
						if (position != -1){
							setTimeText(TimeFormatter.format(position));
						}
						else{
							setTimeText("0:00");
						}
						if (audioService.isPlaying()){
							timeCurrentView.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text as title plus an optional parenthesised list of album, artist and
	 * year, with the uri appended for remote items, then wraps the result in the listening_to
	 * string. For example title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
	 * with only artist "Bob" and year "1999" it gives "Song (Bob, 1999)". A missing title falls
	 * back to the uri, and a null item still yields listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem theItem) {

		String msg = "";
		if (theItem != null) {
			String trackTitle = theItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String album = theItem.album;
				String artist = theItem.artist;
				String year = theItem.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist) {
							trackTitle += ", ";
							trackTitle += artist;
						}
						if (haveYear) {
							trackTitle += ", ";
							trackTitle += year;
						}
					}
					else if (haveArtist) {
						trackTitle += artist;
						if (haveYear) {
							trackTitle += ", ";
							trackTitle += year;
						}
					}
					else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// Remote items also carry their uri, separated from the title by one space.
				if (theItem.isRemote()) {
					String url = theItem.uri;
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += url;
				}
				msg = trackTitle;
			}
			else {
				String url = theItem.uri;
				if ((url != null) && (url.length() > 0)) {
					msg = theItem.uri;
				}
			}
		}
		// Applied on every path, including the empty one, which is why callers compare the result
		// against listening_to with an empty argument to detect "nothing to share".
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setAsSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second stage of setting a sound, reached once system settings are writable. The pending
	 * fields are recorded first because both the rationale dialog and requestPermissions answer
	 * asynchronously, and onRequestPermissionsResult needs the track index. With storage
	 * permission already granted it maps the request code straight to a RingtoneManager type and
	 * clears the pending state.
	 */
	private void setAsSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android suggests a rationale, the OK button issues the permission request with
			// the stored code; cancel, the negative button or any other answer clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio112750.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, listener, cancelListener);
				return;
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
		}
		// An unknown code changes nothing here but still clears the pending request below.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				saveToRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				saveToRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				saveToRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service only when it is playing this
	 * playlist; otherwise they move the local cursor and redraw the rows so the highlight follows.
	 * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, treating a missing playlist as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = Radio112750.getEventName();
					String label = getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112750_activity_title);

		// Set up play, pause, stop buttons
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlMain = controlsStub.inflate();
			if (controlMain == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		// The list layout is set here; the adapter is attached later by refreshPlaylistView, once
		// a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean startProgressWhenReady = false;
		boolean autoPlay = false;
		boolean fromNotification = false;
		// A restored trackInfoItem means a lookup was cut off by recreation;
		// startProgressWhenReady then forces the playlist load below to use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				startProgressWhenReady = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_REFRESH_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay track is honoured only on a fresh create, so a rotation never restarts
			// playback; a launch from a notification also disables plain autoplay.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		autoPlay = (savedInstanceState == null) && (! fromNotification);
		autoPlayPending = autoPlay;

		// If the manager is already loading or expanding, no second request is started; its result
		// arrives through PlaylistManagerReceiver, which onStart registers.
		boolean loading = Radio112750_PlaylistManager.isLoadingOrExpanding(this);
		if (! loading) {
			int playlistRes = R.array.Radio112750_track_files;
			int titleRes = R.array.Radio112750_track_titles;
			int descriptionRes = R.array.Radio112750_track_descriptions;
			int typeRes = R.array.Radio112750_track_types;
			playlistExpandable = Playlist.isExpandable(this, typeRes, playlistRes);
		
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, one day; 0 is passed instead while the info
				// dialog is showing or a lookup was restored.
				long maxAgeMillis = (showingTrackInfo || startProgressWhenReady) ? 0L : 24*60*60*1000L;
				startPlaylistLoad(maxAgeMillis);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays;
				// refreshPlaylistView can autoplay only if the service is already connected,
				// otherwise onServiceConnected does it after binding in onStart.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio112750/radio_playlist_485542_504518_112750";
				expander = expander.addTracks(this, playlistRes, titleRes, descriptionRes, typeRes);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// While a build is in flight the flags come from the bundle on recreation, so they are
			// recomputed only on a fresh create.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112750_track_types, R.array.Radio112750_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio112750_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				};
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
			}
			case DIALOG_INFO_LOADING: {
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_INFO_LOADING);
						}
					}
				};
				p.setOnCancelListener(listener);
				return p;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isSet = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				String eventName = Radio112750.getEventName();
				String label = getActivityTitleForAnalytics();
				isSet = true;
				break;
			}
			case R.id.share: {
				String shareText = "";
				boolean isActive = false;
				if (audioService != null) {
					if (audioService.hasTrack()) {
						isActive = true;
						String trackTitle = audioService.getNowPlayingText();
						// An empty text or the no_track placeholder counts as nothing playing, so
						// no listening_to prefix is added for it.
						if ((trackTitle == null) || (trackTitle.length() == 0) || trackTitle.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
						else {
							trackTitle = getString(R.string.listening_to, trackTitle);
						}
						shareText = trackTitle;
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null) {
							if (item1.isRemote()) {
								String url = item1.uri;
								if (shareText.length() > 0) {
									shareText += " ";
								}
								shareText += url;
							}
						}
					}
				}
				if (! isActive) {
					int index = -1;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					if (index != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						shareText = buildNowPlayingText(item1);
					}
				}
				// Both an empty text and a bare listening_to wrapper with an empty argument mean
				// there was no usable track, so the station name is used instead.
				if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
					String msg = StationNames.getName(this, accentColor);
					shareText = getString(R.string.listening_to, msg);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				isSet = true;
				break;
			}
			case R.id.goto_current_track: {
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				isSet = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					isSet = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					isSet = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					isSet = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				isSet = true;
				break;
			}
			default: {
				break;
			}
		}
		if (! isSet) {
			if (super.onOptionsItemSelected(item)) {
				isSet = true;
			}
		}
		if (! isSet) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable so it runs after the text
						// has been laid out; scrolling at once would be clamped to the old content
						// height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							class RestoreScroll implements Runnable {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
							scrollView.post(new RestoreScroll());
							return;
						}
						return;
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_INFO_LOADING) {
			// Preparing the loading dialog is what starts the lookup for trackInfoItem. A live
			// stream goes to ListenerStatsTask unless its uri equals lastBadHtml; in that case the
			// info is shown at once with empty listener stats.
			AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					boolean isNew = isNewTrackInfo(item.uri);
					if (isNew) {
						trackInfoItem = item;

						Radio112750ListenerStatsCallback callback = new Radio112750ListenerStatsCallback(this, item);
						ListenerStatsTask task = new ListenerStatsTask(callback);
						trackInfoTask = task;

						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				// Non-live tracks use a metadata lookup: asset files through AssetInfoTask,
				// anything else through StreamInfoTask on the uri.
				trackInfoItem = item;
				TrackInfoCallback listener = new Radio112750TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String assetName = item.uri;
						// Asset names are relative to the playlist folder when it has one: folder
						// "music" and uri "x.mp3" open "music/x.mp3".
						String folderName = (playlist != null) ? playlist.folder : null;
						if ((folderName != null) && (! "".equals(folderName))) {
							assetName = folderName + "/" + assetName;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						task.execute(new AssetFileDescriptor[] { afd });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio112750ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// Reached when the loading dialog is prepared with no item to look up;
			// Radio112750ErrorRunnable is posted instead.
			if (handler != null) {
				handler.post(new Radio112750ErrorRunnable(this));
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
			case REQUEST_CODE_SET_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio112750_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_REFRESH_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((! serviceBound) && (! serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {

		super.onStop();
		if (playlistExpandable) {
			if (! Radio112750_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {

		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A named preferences file rather than the per-activity one; it holds PLAYLIST_MODE and
	 * REPEAT_MODE, which getPlaylistMode and PlaylistManagerReceiver read back.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist (which may be
	 * the same object), then stores its enum name, which getPlaylistMode reads back with valueOf.
	 * commit writes synchronously, and a null or empty message keeps the change silent, as the
	 * menu items use it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: the service is told through setRepeatMode, the local playlist is
	 * updated and the name is stored under REPEAT_MODE, which PlaylistManagerReceiver applies to
	 * every newly loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The pause button replaces play only when the service is playing and holds this playlist;
	 * playing another playlist leaves play visible. The stop button is not changed here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showStop = (isPlaying && isPlaybackActive());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showStop) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);					
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showStop) {
				pauseButton.setVisibility(View.VISIBLE);					
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
		.setPositiveButton(android.R.string.ok,listener)
		.setNegativeButton(android.R.string.cancel,listener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	/**
	 * Receives the lookup result. The lookup state is cleared at once so onSaveInstanceState stops
	 * recording a pending lookup, and the dialog work is posted to the handler so it runs on the
	 * main thread. Without stats only the item title shows; with stats a non-empty song title is
	 * added after two line breaks, and the stats row lists online status, current and unique
	 * listeners, peak, max and bitrate, one per line.
	 */
	void showTrackInfo(AudioItem item, ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			class ShowStats implements Runnable {
				public void run() {

					removeDialog(DIALOG_INFO_LOADING);
					String eol = System.getProperty("line.separator");
					// Stats count as absent when null or equal by == to ListenerStats.empty().
					if ((stats == null) || (stats == ListenerStats.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String name = stats.getSongTitle();
						if (name.length() > 0) {
							trackInfoTitle = item.title + eol + eol + name;
						}
						else {
							trackInfoTitle = item.title;
						}
						String online = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
						String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
						String max = getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
						String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
						trackInfoShoutcast = online + eol + listeners + peak + max + bitrate;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewTrackInfo(item.uri);
				}
			}
			handler.post(new ShowStats());
		}
	}

	/**
	 * Null never counts as new; any other value counts as new unless it equals lastBadHtml, so
	 * with lastBadHtml null every non-null uri is new.
	 */
	private boolean isNewTrackInfo(String html) {
		if (html == null) {
			return false;
		}
		if (! html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	// Carries the current track and state of the service's playlist over to the new playlist
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service is on a different playlist object, it is remapped only if that
				// list is the same playlist as newList; otherwise the service is left alone.
				if (! serviceList.equals(playlist)) {
					if (! serviceList.isSamePlaylist(newList)) {
						return;
					}
					int position = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item there is the item it is
					// playing. Otherwise the playing item is searched in newList by identity and
					// then by uri: a track at index 3 of the old list and index 5 of the new one
					// makes 5 current.
					if (position == -1 || ! AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							position = newList.indexOf(currentTrack);
							if (position == -1) {
								position = newList.indexOfUri(currentTrack.uri);
							}
						}
						else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// The playback state is copied whenever the service had a playlist, then the
				// service is switched to newList.
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Refreshes title, time and buttons from the service, but only while it plays this playlist.
	 * The title is fetched only when the cached title view is null, which happens after onStop or
	 * playTrack, and the one-second progress loop starts when the service is playing.
	 */
	private void updateControls() {

		if (audioService != null) {
			if (! isPlaybackActive()) {
				return;
			}
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeString = "0:00";
				int position = audioService.getPosition();
				if (position != -1) {
					timeString = TimeFormatter.format(position);
				}
				setTimeText(timeString);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible or the list is empty,
	 * plus the playlist's player state name and current index; without a layout manager nothing is
	 * written.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LAST_LIST_INDEX, index);
				if (playlist != null) {
					AudioService.PlaybackState state = playlist.playerState;
					String stateName = state.name();
					editor.putString(PREF_LAST_PLAYER_STATE, stateName);
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt(PREF_CURRENT_TRACK, currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver reacts to the
	 * latter by expanding the playlist from resources.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		String  filename = "Radio112750_playlist.json";
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.action.LOAD", null, this, Radio112750_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist object goes through the manager's static slot rather than the Intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.action.SAVE", null, this,
				Radio112750_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112750_playlist.json");
		Radio112750_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Central gate: the receivers and control updates ignore the service whenever it holds a
	 * playlist other than this screen's.
	 */
	private boolean isPlaybackActive() {
		boolean isActive = ((audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
		return isActive;
	}

	/**
	 * From Android 6.0 writing system settings needs Settings.System.canWrite; earlier versions
	 * grant it with the app, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * First stage of setting a sound. OK opens the system write-settings page for this package,
	 * whose result comes back to onActivityResult; cancel, the negative button or any other answer
	 * drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, listener, cancelListener);
	}

	/**
	 * Looks the view up lazily because it lives in the inflated controls layout and the cache is
	 * cleared in some paths.
	 */
	private void setTimeText(String text) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {

		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * With -1 the colour comes from the toolbar theme's text colour; if the theme attribute
	 * resolves to 0, primaryColor keeps its previous value. The primary colour then tints the
	 * play, pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColors(int bgColor) {
		if (bgColor == -1) {
			int id = R.attr.toolbar_theme;
			int theme = ThemeUtils.getThemeResId(this, id);
			if (theme != 0) {
				bgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = bgColor;
			}
		}
		else {
			primaryColor = bgColor;
		}
		secondaryColor = primaryColor;
		int id = R.attr.toolbar_theme;
		int theme = ThemeUtils.getThemeResId(this, id);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void saveToRingtoneType(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (! item.type.isLiveStream()) {
						if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						String typeName = getRingtoneTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE means the device
	 * has no phone radio, so ringtone options are refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int type = manager.getPhoneType();
		return (type != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * One Toast is reused so rapid toggles replace its text instead of queueing several messages.
	 */
	private void showToast(String text) {

		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress sign; with no menu yet,
	 * progressWhenReady asks onCreateOptionsMenu to do it later.
	 */
	private void updateRefreshMenu() {

		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshMenu() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager with a playlist built without tracks, carrying path, source, modes and
	 * owner, then passes the four resource ids so the service fills in the tracks and saves the
	 * file afterwards. The answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, and both
	 * collapse the refresh progress shown here.
	 */
	private void expandPlaylist() {
		int playlistRes = R.array.Radio112750_track_files;
		int titleRes = R.array.Radio112750_track_titles;
		int descriptionRes = R.array.Radio112750_track_descriptions;
		int typeRes = R.array.Radio112750_track_types;
		String filename = "Radio112750_playlist.json";
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio112750_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112750/radio_playlist_485542_504518_112750";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio112750_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", playlistRes);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", titleRes);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionRes);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeRes);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaybackState. Autoplay runs only when both a playlist and a service
	 * exist; otherwise the flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112750);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			} 
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LAST_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isMatch = false;
				isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist:
				// with autoPlayTrack 2 a stopped service plays track 2, while a service paused on
				// this playlist is left alone and the flags are simply cleared.
				if (audioService.isStopped() || (audioService.isPaused() && (! isMatch))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isMatch = false;
				isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (! isMatch))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The stored preference wins, parsed with valueOf, which throws on an unknown name; without
	 * one the mode comes from the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public final void onItemClick(int index) {

		if (index < 0) {
			return;
		}
		playTrack(index);
		String eventName = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Sound entries check writable system settings first; without them
			// requestWriteSettings starts a flow that returns through onActivityResult to
			// setAsSound.
			case 1: {
				if (ringtoneAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setAsSound(REQUEST_CODE_SET_RINGTONE, index);
					}
					else {
						requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setAsSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setAsSound(REQUEST_CODE_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, index);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem theItem = playlist.getItem(index);
						if (theItem != null) {
							String info = buildNowPlayingText(theItem);
							if (info.length() == 0) {
								info = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						}
						else {
							String msg = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
				break;
			}
			// Setting trackInfoItem before showDialog matters: onPrepareDialog for the loading
			// dialog reads it to start the lookup.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						boolean isLive = audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_INFO_LOADING);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only downloadable, non-live items are cached. Two PendingIntents are
						// made with separate RequestCodes.next() values so neither replaces the
						// other. The play intent carries index, player type, playlist id, manager
						// action prefix, title and a PendingIntent for a playlist load, and is
						// given to AudioCacheService as the autoplay target, directly when bound
						// or inside a DOWNLOAD intent.
						if ((audioItem.isDownloadable()) && ! (audioItem.type.isLiveStream())) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
									Radio112750_PlaylistManager.getActionPrefix());
							if ((itemTitle != null) && (! itemTitle.isEmpty())) {
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio112750_PlaylistManager.createLoadIntent(this,
									"Radio112750_playlist.json");
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
							}
							else {
								String text = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
								return true;
							}
							String eventName = getEventName();
							String label = getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if ((audioItem.isDownloadable()) && ! (audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens and the event
			// still counts as handled.
			case 13: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; autoplay is turned off first.
			case 16: {
				if ((audioService != null) && (playlist != null)) {
					boolean isSelection = false;
					isSelection = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (isSelection) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: {
				if ((audioService != null) && (playlist != null)) {
					boolean isSelection = false;
					isSelection = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (isSelection) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Resets a track's stored progress to 0, stopping playback first if it is the track
			// playing; the list is redrawn only when something could have changed.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingSelection = false;
					isPlayingSelection = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (isPlayingSelection) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
					}
					if ((isPlayingSelection) || (audioCacheService != null)) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Marks the index current, takes the item from the adapter, so the index is in adapter order,
	 * and sends PLAY with that index. The cached title view is cleared so updateControls fetches
	 * the new title. If the service is not bound yet it binds with the same play intent; otherwise
	 * it refreshes the controls at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Background scan that reconciles the cache service's entries with the files on disk and with
	 * playback, returning whether anything changed; onPostExecute redraws the list only when
	 * something changed and the task was not cancelled. The activity field must be set before
	 * execute, because every read goes through it.
	 */
	final class CacheTask extends AsyncTask {

		Radio112750 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a service, the item it plays on this playlist is marked PLAYING, STREAMING
				// or PAUSED, other entries still marked PLAYING or STREAMING become STOPPED, and
				// QUEUED entries are downloaded when auto-download is enabled. When the service
				// plays another playlist, AudioItem.empty() stands in as the current item.
				if (activity.audioService != null) {
					String url = null;
					boolean isPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int trackCount = currentPlaylist.size();
					CacheItem cacheItem;

					// isCancelled is checked on each pass so cancelling from onStop ends the scan
					// early.
					for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								// An entry flagged downloaded whose file is missing loses its
								// flag; with caching disabled no file is looked for, so every such
								// flag is cleared. An entry in state DOWNLOADED is flagged when
								// its file exists and reset to NONE when it does not.
								if (cacheItem.downloaded) {
									boolean cachedFileExists = false;
									if (allowCaching) {
										if (activity.audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String cachePath = activity.audioCacheService.getCachePath(filename);
												File cachedFile = new File(cachePath);
												if (cachedFile.exists()) {
													cachedFileExists = true;
												}
											}
										}
									}
									if (! cachedFileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = false;
									if (allowCaching) {
										if (activity.audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String cachePath = activity.audioCacheService.getCachePath(filename);
												File cachedFile = new File(cachePath);
												if (cachedFile.exists()) {
													cachedFileExists = true;
												}
											}
										}
									}
									if (cachedFileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (allowAutoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
									if (! isPlaying || ! isCurrent) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; an entry that needs no change is
					// skipped with continue so changed stays false for it.
					int trackCount = currentPlaylist.size();
					CacheItem cacheItem;
					for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasEntry(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean cachedFileExists = false;
									if (allowCaching) {
										if (activity.audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String cachePath = activity.audioCacheService.getCachePath(filename);
												File cachedFile = new File(cachePath);
												if (cachedFile.exists()) {
													cachedFileExists = true;
												}
											}
										}
									}
									if (cachedFileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = false;
									if (allowCaching) {
										if (activity.audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String cachePath = activity.audioCacheService.getCachePath(filename);
												File cachedFile = new File(cachePath);
												if (cachedFile.exists()) {
													cachedFileExists = true;
												}
											}
										}
									}
									if (cachedFileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is always a Boolean from doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED parses the
	 * state name with valueOf, which throws on a null or unknown name, updates the controls for
	 * that state and redraws the rows. POSITION_CHANGED moves the seek bar and time, defaulting to
	 * 0; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlaybackActive()) {
				return;
			}
			else {
				if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
					String serviceStateName = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
					intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(serviceStateName);
					switch (serviceState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Playing: {
							updateControls();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						// Stopped clears the title unless it already shows no_track: "Song A"
						// becomes empty, while no_track stays.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						default: break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the saved repeat and shuffle
	 * modes, sync the service and refresh the list. serviceActive is computed before the swap,
	 * against the old playlist, so the service is switched only if it was idle or on this
	 * station's playlist. LOADED also saves the result back; EXPANDED and ERROR_EXPANDING collapse
	 * the refresh progress, and NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceActive = false;
				if (audioService != null) {
					serviceActive = (audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Repeat comes from the saved REPEAT_MODE and shuffle from getPlaylistMode, whatever
				// the loaded file stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio112750_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					if (audioService != null) {
						if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			else if ("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceActive = false;
				if (audioService != null) {
					serviceActive = (audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio112750_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
				return;
			}
			else if ("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.usaeasylistening.Radio112750.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshMenu();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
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
	 * Takes the service from the binder. If the service already holds a non-empty playlist that is
	 * the same playlist, that object is adopted locally and in the adapter so both share one
	 * cursor and state; otherwise the local playlist is pushed to the service. With no playlist
	 * yet, autoplay waits for refreshPlaylistView.
	 */
	private final class AudioServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				if (isPlaybackActive()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay deferred from onCreate runs here once the service exists. An explicit
				// track from the launching intent wins over the first track. Playback starts only
				// when the service is stopped, or paused on a different playlist. Both flags are
				// cleared so this happens only once.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist())));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		/**
		 * Only the bound flag is cleared; audioService keeps its last reference.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	}

	/**
	 * One instance is used for every bind and unbind, since unbindService needs the same
	 * ServiceConnection that bindService got.
	 */
	private ServiceConnection audioServiceConnection = new Radio112750.AudioServiceConnection();

	/**
	 * On connect the cache service switches to the shared file and merges in this station's own
	 * cache file.
	 */
	private final class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112750_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	}

	private ServiceConnection audioCacheConnection = new Radio112750.AudioCacheServiceConnection();


	/**
	 * Package-private helpers: resetTrackInfo clears the pending lookup, and updateTrackInfoViews
	 * resets the dialog scroll to the top.
	 */
	void resetTrackInfo()  { trackInfoTask = null; trackInfoItem = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
