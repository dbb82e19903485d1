/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a playlist manager service loads, expands and saves the list and an audio
 * cache service tracks downloads. onCreate either builds the playlist at once from resource arrays
 * or asks the manager to load a saved copy, which arrives later through a local broadcast. onStart
 * binds the player and registers three receivers, and onStop saves, unbinds and unregisters them
 * again. The service connection, the receivers and refreshList all read and write the playlist,
 * audioService and auto-play fields, so whichever of binding or playlist arrival comes second
 * performs the one-time auto-play. Context menu groups route to ringtone setting behind a
 * permission round trip, sharing, a track info dialog and cache operations, and repeat and shuffle
 * choices persist in shared preferences.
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

public class Radio112745 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it stays
	 * apart from the runtime permission codes 1 to 3, which reuse the ringtone type numbers.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Menu item found in onCreateOptionsMenu; null when the refresh action was removed or the menu
	 * is not built yet, which makes showRefreshAction fall back to recording a pending spin.
	 */
	private MenuItem refreshItem;
	/**
	 * True for an expandable playlist; onCreateOptionsMenu keeps the refresh item only when this
	 * is set, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
	 * can replay it; hideRefreshAction clears it and onSaveInstanceState stores it.
	 */
	private boolean refreshSpinning;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays; onRestart and onStop
	 * only touch the playlist manager when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * The activity's current list; the manager's loaded or expanded broadcasts replace it
	 * wholesale, and onServiceConnected swaps in the service's own instance when both hold the
	 * same content.
	 */
	private Playlist playlist;

	/**
	 * Filled in by playerConnection once binding completes and cleared in onDestroy, so every use
	 * checks for null because the binding is asynchronous.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection; when null, the context menu falls back to starting AudioCacheService
	 * with command intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Created along with the activity and used to post dialog changes from track info task
	 * callbacks back onto its thread.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * True only between onServiceConnected and unbind or disconnect; playTrack binds again when it
	 * is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while a connection is
	 * still pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * True only on a fresh launch that did not come from the notification; consumed once by
	 * onServiceConnected or refreshList.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; takes priority over
	 * autoPlayPending and is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Holds the value from StationNames.getDefaultId and is passed to StationNames.getName for
	 * share text; -1 means it has not been filled yet.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Both default to white with 0xdf alpha; applyToolbarColors replaces them from the toolbar
	 * theme when a theme resource is found.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int textColor = 0xdfffffff;
	/**
	 * Display rotation recorded in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/** last reported status text */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * These flags gate the context menu: groups 1, 2 and 3 are only added, and only acted on, when
	 * the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/** true if the share action is shown in the toolbar */
	private boolean showShareAction = true;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the previous
	 * one instead of queueing another toast.
	 */
	private Toast toast = null;
	private boolean statusBlinkOn = false;

	// fields for track info dialog
	private View trackInfoView;
	/**
	 * Track info values live in fields rather than in the dialog so onSaveInstanceState can
	 * persist them and onPrepareDialog can refill a recreated dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog runs, saved as a
	 * Parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem gettingTrackInfo;
	boolean showingTrackInfo;
	/**
	 * Running info AsyncTask, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by every completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose listener stats lookup failed; isNewHtml refuses that uri
	 * so the next info request shows empty stats without retrying. It is volatile so a write from
	 * another thread is visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingLoadTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio112745_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Delegates to the shared parentChecker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The returned names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Each tick flips the time label between visible and invisible, so the elapsed time flashes;
	 * it is started on the Paused state and stopped on the other states, which also force the
	 * label back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position once per second: it writes the position to the seek bar (when
	 * present) and the time label, then reposts itself only while the service reports playing, so
	 * the loop ends by itself once playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Position in milliseconds, for example 75000 is formatted by TimeFormatter
					// for the label.
					int ms = audioService.getPosition();
					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setTimeText(TimeFormatter.format(ms));
					}
					else
					{
						seekBar.setProgress(ms);
						setTimeText("0:00");
					}

					// Posting on the seek bar ties the next tick to that view; when onStop has
					// dropped seekBar the else branch posts on the time label instead.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int ms = audioService.getPosition();
					if (ms != -1)
					{
						setTimeText(TimeFormatter.format(ms));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// keep in sync with requestWriteSettingsPermission()
	private void setRingtoneOrSound(int type, int index)
	{
		// Recorded first so an asynchronous permission answer or rationale dialog can resume with
		// the same type and index; every branch that finishes or abandons the request resets both
		// to -1.
		pendingRequestCode = type;
		pendingRequestArg = index;

		// file operations (setting ringtone) need storage permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Setting a ringtone involves file work, so the external storage permission is checked
		// before anything else.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The platform asks for an explanation when the user refused before; the dialog lets
			// them decline, which clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// go ahead and request
								String rs = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// The request code is the ringtone type (1, 2 or 3), which
								// onRequestPermissionsResult switches on to pick the ringtone
								// kind.
								ActivityCompat.requestPermissions(Radio112745.this, new String[]{rs}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// clear these to indicate nothing needed to do when done
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// clear these to indicate nothing needed to do when done
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, request permission.
				String rs = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				// Same request code scheme as the dialog path: the type value doubles as the
				// permission request code.
				ActivityCompat.requestPermissions(this, new String[]{rs}, type);
			}
		}
		else
		{
			// already have permission
			switch (type)
			{
				// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
				// kinds; any other value does nothing here.
				case 1:
					setRingtoneFromIndex(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromIndex(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromIndex(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// clear these to indicate nothing needed to do in onRequestPermissionsResult()
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, saved state is
	 * restored before choosing how to get the playlist, and the playlist is either awaited from a
	 * running manager, loaded from its saved JSON, or built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112745_activity_title);

		// The stub is pointed at the radio_controls layout; with NO_ID as inflated id the inflated
		// root keeps whatever id that layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are only looked up when not already held, and each routes its clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once, while still -1.
		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultId(this);
		}

		// This local flag, unlike the field, also turns true when a restored gettingTrackInfo
		// shows a fetch was under way; either flag being true makes the playlist load below use a
		// maximum age of 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored item means the progress dialog was open; the managed dialog restore will
			// run onPrepareDialog, which starts a fresh fetch for it.
			if (gettingTrackInfo != null)
			{
				showingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Refresh spinner, refresh item and expandability are restored so onCreateOptionsMenu
			// rebuilds the same action state.
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read only on a fresh launch; a recreated activity passes -1 so a rotation does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// do NOT want to autoplay when starting by click on notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch from the launcher sets this true, while a relaunch after
		// rotation or from the notification leaves it false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no second request is sent; the result arrives
		// through PlaylistManagerReceiver.
		if (!Radio112745_PlaylistManager.isLoading(this))
		{
			// Expandable playlists go through the manager service; otherwise the list is built
			// synchronously from the resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112745_track_types,
					R.array.Radio112745_track_files);

			if (playlistExpandable == true)
			{
				this.needRefreshAction = true;
				// With no track info dialog involved the saved playlist may be up to 86400000 ms
				// (24 hours) old; otherwise 0 is passed.
				loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ?
						86400000L : 0L);
			}
			else
			{
				// local file playlist only
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path, four parallel resource arrays, shuffle mode from preferences and
				// repeat OFF define the built list; expandPlaylist uses the same path and modes.
				expander.path = "Radio112745/radio_playlist_485542_504518_112745";
				Playlist.PlaylistExpander p = expander.addTracks(this, R.array.Radio112745_track_files,
						R.array.Radio112745_track_titles,
						R.array.Radio112745_track_descriptions,
						R.array.Radio112745_track_types);

				p.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle follows the saved preference, falling back through getPlaylistMode's
				// chain; repeat starts OFF.
				p.shuffleMode = getPlaylistMode();
				p.repeatMode = Playlist.RepeatMode.OFF;
				p.ownerClassName = getClass().getName();
				playlist = p.build();

				refreshList();
			}
		}
		else
		{
			// On recreation the bundle already restored these flags, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112745_track_types,
						R.array.Radio112745_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A manager that is expanding gets the refresh spinner shown (or queued until the menu
			// exists).
			if (Radio112745_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys then control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Records the current display rotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the title color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * An rgb of -1 means no swatch colour, so only the text colours are reapplied; otherwise the
	 * colour also becomes the control bar background.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleRgb)
	{
		if (rgb != -1)
		{
			this.toolbarColor = rgb;
			{
				// background for play controls
				LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
				if (musicControls != null)
				{
					musicControls.setBackgroundColor(toolbarColor);
				}
			}
		}

		applyToolbarColors(titleRgb);
	}

	/**
	 * A titleRgb of -1 pulls the text colour from the toolbar theme; when the theme attribute
	 * resolves to 0 the previous textColor is kept. The play, pause and stop icons are tinted with
	 * SRC_IN, which keeps their shape and replaces their colour, and both text labels take the
	 * same colour.
	 */
	private void applyToolbarColors(int titleRgb/*-1 to recalculate current value*/)
	{
		// determine title text color
		if (titleRgb == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				titleRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.textColor = titleRgb;
			}
		}
		else
		{
			this.textColor = titleRgb;
		}

		// color for toolbar elements
		toolbarTextColor = textColor;
		// Secondary colour is derived from the themed context with textColor as the base.
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** main activity's controls */
	@Override
	public void onClick(View v)
	{
		// Play hands the current playlist to the service and starts the current index (0 without a
		// playlist); pause and stop send the service's own actions. Previous and next use the
		// service only when it plays this playlist, otherwise they just move the local selection
		// and redraw the list. The shuffle indicator toggles and the repeat indicator cycles OFF,
		// ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
		if (v != null)
		{
			switch(v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						// Commands go through startService with the service's own action string
						// and class rather than direct calls on the bound object.
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
						intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
						startService(intent);

						// analytics
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// With nothing playing from this list, the selection moves locally so a later play
				// starts from the new index.
				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				// getPlaylistMode decides the current state, so a mode saved in preferences wins
				// over the playlist's own value.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/** remove dialog when leaving this activity */
	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled so its callback does not post dialog work to a
		// destroyed activity; the blink timer is stopped for the same reason.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		if (blinkTimer != null)
			blinkTimer.stop();
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	///////////////////////////////////////////////////

	@Override
	protected void onPause()
	{
		// List position, player state and current track are written to preferences each time the
		// activity loses focus.
		super.onPause();

		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status expands again, while a
	 * SAVED status reloads the saved copy allowing an age of 1000*60*60*24 = 86400000 ms, the same
	 * limit onCreate uses.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio112745_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long max_age = 1000 * 60 * 60 * 24;
				loadPlaylistWithMaxAge(max_age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is recreating the activity; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name, including the
	 * "LastBad7Html" spelling. The scroll offset is taken from the live dialog only while it is
	 * shown; otherwise the key is absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// async background AudioItem track info task
		if (gettingTrackInfo != null)
		{
			// Only written when a fetch is under way, so a null read in onCreate means no progress
			// dialog to restore.
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset of the info dialog, restored later by onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// refresh
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/** bind to audioService and register receivers */
	@Override
	protected void onStart()
	{
		// Binds the player service unless already bound or pending, registers each receiver only
		// if its field is null (onStop nulls them, keeping registration and unregistration
		// paired), then syncs the controls, which does nothing until the binding exists.
		super.onStart();

		// Refreshed on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// bind to Service
		if (!serviceBound && !bindRequested)
		{
			// Flag set before bindService so a second onStart before the connection arrives does
			// not bind again.
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts: state, now playing text, position, track change and error.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); // required for registerReceiver()
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); // required for registerReceiver()
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); // required for registerReceiver()
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels cache syncing, unbinds when
	 * bound or merely requested (covering a pending bind), unregisters all three receivers and
	 * hides the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping the save while the manager is busy leaves its current operation undisturbed.
		if (playlistExpandable)
		{
			if (!Radio112745_PlaylistManager.isBusy(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the player service
		if (serviceBound || bindRequested)
		{
			// Both flags are cleared together so the next onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached view references are dropped; setTrackTitle and the STATE_CHANGED handler look
		// them up again, and a null trackTitleView makes updatePlayerUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Null or empty messages are ignored; the single Toast is reused with new text.
	 */
	private void showToast(String message)
	{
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

	/**
	 * On connection the binder's serviceRef gives the cache service; it is switched to
	 * "audio_cache.dat" and "Radio112745_cache.dat" is merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Assumes the binder is a ServiceBinder whose reference still holds the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112745_cache.dat");
		}

		// Only clears the bound flag and pendingLoadTask; audioCacheService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * On connection: stores the service, syncs the controls, restarts blinking if this list is
	 * paused, reconciles playlists, then performs at most one pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		/** bound to service - fill the track list and auto-restart if asked */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Assumes the binder is a ServiceBinder wrapping the service in serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// seek bar etc
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist asplaylist = audioService.getPlaylist();
				// A service holding the same non-empty content has its instance adopted so
				// activity, adapter and service share one object; an empty service receives ours;
				// a different non-empty list in the service is left alone.
				if (asplaylist != null && asplaylist.size() != 0)
				{
					// service has a non-empty playlist

					if (playlist.isSamePlaylist(asplaylist))
					{
						// AudioService is already working with this playlist
						playlist = asplaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(asplaylist);
						}
					}
				}
				else
				{
					// audio service has empty playlist and needs to be inited
					// with this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// && binds tighter than ||: auto-play is allowed when stopped, or when paused on a
				// different playlist; a paused session of this same playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit track index wins over the plain pending flag; both are consumed even
				// when canAutoPlay is false, so the attempt happens only once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);

					// do ONCE
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					// do ONCE
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * With the menu item present the action view is expanded now; otherwise refreshSpinning
	 * records the request for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction()
	{
		boolean spin = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spin = false;
		}

		this.refreshSpinning = spin;
	}

	/**
	 * Collapses the refresh action if present and clears any pending spin request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		this.refreshSpinning = false;
	}

	/**
	 * Removes the share and refresh items when their flags are off, shows share as an action with
	 * its icon when there is room, keeps a reference to the refresh item, and replays a spinner
	 * request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		{
			// showShareAction is true in this class, so the share branch runs unless the field
			// changes.
			if (showShareAction)
			{
				MenuItem item = menu.findItem(R.id.share);
				if (item != null)
				{
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);

					if (item != null)
					{
						item.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
			{
				menu.removeItem(R.id.share);
			}

			// refreshItem is nulled when the item is removed so showRefreshAction does not expand
			// a stale item.
			if (this.needRefreshAction)
			{
				this.refreshItem = menu.findItem(R.id.refresh);
				if (refreshSpinning)
					showRefreshAction();
			}
			else
			{
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result false passes the item on to the superclass; the shuffle items set false on purpose
	 * after acting, and the repeat items only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// A null message keeps the menu choice silent, unlike the toasting indicator buttons.
			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null)
					setRepeatMode(mode, null);
				else
					result = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
					setRepeatMode(mode, null);
				else
					result = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
					setRepeatMode(mode, null);
				else
					result = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// still passed on to other handlers
				result = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				// still passed on to other handlers
				result = false;
				break;
			}

			// Saves list state before sending the expand request, and the spinner stays until an
			// EXPANDED or expanding error broadcast.
			case R.id.refresh:
				{
					savePlaylistState();
					expandPlaylist();

					// analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Share text comes from the service's now-playing text, or the selected playlist item,
			// or the station name, in that order.
			case R.id.share:
			{
				String songName = "";
				// Example: now-playing "Song A" on a remote item becomes listening_to("Song A")
				// followed by a space and the item uri; the no_track placeholder counts as no
				// title, leaving just the uri.
				if (audioService != null && audioService.hasTrack())
				{
					songName = audioService.getNowPlayingText();
					if (songName != null && songName.length() > 0 &&
							!songName.equals(getString(R.string.no_track)))
					{
						songName = getString(
								R.string.listening_to, songName);
					}
					else
					{
						// no stream title available or its "no track"
						songName = "";
					}

					AudioItem audioItem;
					// Only remote items append their uri.
					if ((audioItem = audioService.getCurrentItem()) != null &&
							audioItem.isRemote())
					{
						// add stream url
						if (songName.length() > 0)
						{
							songName += " ";
						}
						songName += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Uses buildListeningToText, which adds artist, album, year and remote uri.
					AudioItem audioItem = playlist.getCurrentItem();
					songName = buildListeningToText(audioItem);
				}

				// Falls back to the station name so the shared text is never empty.
				if (songName.length() == 0)
				{
					songName = getString(
							R.string.listening_to,
							StationNames.getName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songName);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent2);
				}
				break;

			default:
			{
				result = false;
			}
		}

		if (!result)
		{
			// If we didn't handle it, let other handlers run.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/** context menu code */

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the list position, which
		// onContextItemSelected decodes; invalid positions add nothing.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Track info (group 6) is offered only for a real item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and a device with a phone radio.
			if (ringtoneEnabled &&
					isGsmPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Android context menu callbacks
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group id selects the action and item id is the track position; an item id of -1 is
		// passed straight to the superclass.
		boolean handled = true;

		// Example: tapping "Ringtone" on the third row gives group 1 and arg 2.
		int arg = item.getItemId();
		int category = item.getGroupId();

		if (arg != -1)
		{
			switch (category)
			{
				// Ringtone, notification and alarm share one path: without permission to write
				// system settings the write-settings dialog comes first, and onActivityResult
				// resumes through setRingtoneOrSound.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(1, arg);
						}
						else
						{
							requestWriteSettingsPermission(1, arg);
						}
					}
					break;

				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(2, arg);
						}
						else
						{
							requestWriteSettingsPermission(2, arg);
						}
					}
					break;

				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(3, arg);
						}
						else
						{
							requestWriteSettingsPermission(3, arg);
						}
					}
					break;

				// Shares the chosen item's formatted text, falling back to the station name;
				// toasts when there is no playlist or item.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						AudioItem audioItem = null;
						if (playlist != null)
						{
							if ((audioItem = playlist.getItem(arg)) != null)
							{
								String listeningToText =
										buildListeningToText(audioItem);
								if (listeningToText.length() == 0)
								{
									listeningToText =
											getString(R.string.listening_to,
													StationNames.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Only records the item and opens the progress dialog; onPrepareDialog for
				// DIALOG_PROGRESS starts the actual fetch.
				case 6:
					// show track info popup
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(arg);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Download then play: builds a play intent for this index, wraps it in a
				// PendingIntent, and has the cache service fire it once the file is downloaded.
				// Live streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(arg);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							// Separate request codes from RequestCodes.next keep each
							// PendingIntent distinct, since PendingIntent matching ignores extras.
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", arg);
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
							if (p != null)
							{
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
									Radio112745_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
							}
							// The load intent is attached so the player can get the saved playlist
							// from "Radio112745_playlist.json" through the manager.
							Intent loadIntent = Radio112745_PlaylistManager.createLoadIntent(this,
									"Radio112745_playlist.json");
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// If no PendingIntent is returned the user is told and nothing is
							// queued.
							PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pi == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								break;
							}

							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD command intent.
							if (audioCacheService != null)
							{
								/** autoplay when downloaded */
								audioCacheService.download(audioItem.uri,
										false, true, pi);
							}
							else
							{
								/** autoplay when downloaded */
								Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

							// analytics
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Enqueues a download without autoplay, by direct call or by DOWNLOAD intent with
				// AUTOPLAY false.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(arg);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								/** enqueue the download */
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								/** enqueue the download */
								Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; with none the choice does nothing.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(arg);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Both groups play the track at the position.
				case 14:
				case 15:
					playTrack(arg);

					// analytics
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop only act when the position is the current track of the playlist
				// the service is playing.
				case 16:
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(arg))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(arg))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Resets the item's saved progress to 0; when it is the current playing track the
				// service is stopped first. The whole list is redrawn only when something changed.
				case 18:
					if (audioService != null &&
							playlist != null)
					{
						boolean changed = false;
						// Without a bound cache service a non-current item cannot be reset, so
						// changed stays false.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(arg))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(arg), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(arg), 0);
							changed = true;
						}

						if (changed)
						{
							// reset visuals of entire list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Removes the item's file from the cache, directly or by DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(arg);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFromCache(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups go to the superclass and its answer is returned.
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled;
		}

		return super.onContextItemSelected(item);
	}

	/** list item click */

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other click plays that track.
		if (position < 0) return;

		/** normal on-click will just
		 * play this track.
		 */

		playTrack(position);

		// analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers: loaded or expanded lists replace the current one, keep the
	 * user's repeat and shuffle modes and are reconciled with the player; a list that could not be
	 * loaded triggers an expansion from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, since it compares the service
				// list with the old playlist.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio112745_PlaylistManager.getSharedPlaylist();
				if (loaded != null)
				{
					// Modes are taken from preferences before the swap and copied on, so a reload
					// does not reset repeat or shuffle.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy was usable, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same decision as for LOADED; there is no savePlaylist here, since the expand
				// request carried SAVE_AFTER_EXPANDING true.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio112745_PlaylistManager.getSharedPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					// The service only gets the new list when it had none or was playing the same
					// content.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen, by stopping the spinner.
				String statusName = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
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

	/**
	 * Reacts to player broadcasts only while the service plays this activity's playlist; every
	 * other broadcast returns at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore messages from other service players
			if (isPlayingThisPlaylist() == false) return;

			// Maps each playback state to controls, time label and blink timer, then redraws the
			// list so row indicators follow the state.
			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayingControls(true);

						if (blinkTimer != null &&
								timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets the bar and label to zero, shows the play button and stops
					// blinking.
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
							setPlayingControls(false);

							if (blinkTimer != null &&
									timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// Any title other than the no_track text is replaced with empty.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					// updatePlayerUi restarts the progress loop and rewrites the time.
					case Playing:
						updatePlayerUi();
						setPlayingControls(true);

						if (blinkTimer != null &&
								timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// The blink timer flashes the time label for as long as playback stays paused.
					case Paused:
						setPlayingControls(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position in milliseconds; 0 when the extra is missing.
				int seekToPos = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
				if (seekBar != null)
				{
					seekBar.setProgress(seekToPos);
					setTimeText(TimeFormatter.format(seekToPos));
				}
				else
				{
					setTimeText(TimeFormatter.format(seekToPos));
				}
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text is shown as the no_track string.
				String rs = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				if (rs == null || rs.length() == 0)
				{
					rs = getString(R.string.no_track);
				}
				else
				{
					// When the service is stopped and a real title is already shown, the incoming
					// text is turned into empty.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						// this occurs when song info comes after stop command...
						// dont override error msg
						rs = "";
					}
				}
				setTrackTitle(rs);
			}
			else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action))
			{
				// The error text takes the title slot and becomes statusText.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive
	} // AudioServiceReceiver

	/** dialog ids for track info */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go through showDialog; removeDialog is used to drop the progress dialog, so each
	 * showDialog builds it anew in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * For the info dialog it fills title, artist, album, year, stream stats and description from
	 * the fields; for the progress dialog it starts the fetch that later replaces it with the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text show only when its field is non-empty and
			// are GONE otherwise; the title falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				// title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				// artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Example: an asset track with artist "Band" and empty album and year shows only
				// the artist section below the title.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to previous position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text is laid out;
							// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
							// recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Picks a fetcher by item type: live streams ask for listener stats, assets read tags from
		// an asset file descriptor, and other items read tags from their uri. A null item just
		// removes the progress dialog.
		case DIALOG_PROGRESS:
			final AudioItem ai2 = gettingTrackInfo;
			if (ai2 != null)
			{
				// A live stream whose uri last failed skips the lookup and goes straight to an
				// empty result.
				if (ai2.type.isLiveStream())
				{
					// streaming track type
					if (isNewHtml(ai2.uri))
					{
						gettingTrackInfo = ai2;
						ListenerStatsTask.LoadCallback callback =
								new ListenerStatsTask.LoadCallback()
								{
									@Override
									public void onLoaded(ListenerStats listenerStats)
									{
										onGotTrackInfo(ai2, listenerStats);
									}

									@Override
									public void onError(String url, int errorCode)
									{
										// The failure is recorded so isNewHtml refuses this uri
										// next time, and the dialog still opens with basic info.
										lastBadHtml = ai2.uri;
										onGotTrackInfo(ai2, ListenerStats.empty());
									}
								};
						ListenerStatsTask streamInfoTask = new ListenerStatsTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(ai2.uri);
					}
					else
					{
						onGotTrackInfo(ai2, ListenerStats.empty());
					}
				}
				else
				{
					// asset or local audio file track type
					gettingTrackInfo = ai2;
					// Tag reads end either in onTrackInfo, which fills the dialog directly, or in
					// onTrackInfoError, which falls back to onGotTrackInfo with empty stats.
					TrackInfoCallback callback =
							new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(final TrackInfo info)
								{
									// A null info gives null fields; the title then falls back to
									// the item's own title.
									final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
									gettingTrackInfo = null;
									trackInfoTask = null;
									if (handler != null)
									{
										// Dialog changes are posted to the handler, so they run on
										// the handler's thread whichever thread delivered the
										// callback.
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_PROGRESS);

												trackInfoTitle = title != null && title.length() > 0 ?
														title : ai2.title;
												trackInfoArtist = artist;
												trackInfoAlbum = album;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = ai2.description;

												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
									}
								}

								public void onTrackInfoError()
								{
									onGotTrackInfo(ai2, ListenerStats.empty());
								}
							};

					// Asset tracks are opened through the AssetManager; other non-live items are
					// read from their uri.
					if (ai2.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String filename = ai2.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set: folder "x" and
							// uri "y.mp3" open "x/y.mp3".
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							assetInfoTask.execute(getAssets().openFd(filename));
						}
						catch(IOException e)
						{
							// If openFd throws, fetch state is cleared and only the progress
							// dialog is removed; no info dialog appears.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(ai2.uri);
					}
				}
			}
			else
			{
				// Removal is posted, so it runs after the current showDialog call has returned.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
			break;

		default: break;
		}
	}

	/**
	 * The info view is kept in trackInfoView for onPrepareDialog and for saving its scroll offset;
	 * OK or cancel clears showingTrackInfo. The progress dialog is indeterminate and, when
	 * cancelled, cancels a running fetch and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			};
			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,listener)
					.setOnCancelListener(cancelListener)
					.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling only does work while a task is set; once a result has been delivered
			// trackInfoTask is already null.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			dialog = progressDialog;
			break;

		default: dialog = super.onCreateDialog(id); break;
		}

		return dialog;
	}

	/**
	 * False for null and for the uri whose lookup failed last.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when bound and the service's playlist has the same content as this activity's
	 * list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				(playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) == true);
	}

	/**
	 * statusText is updated even when the view is not found, so saved state and later checks still
	 * see the newest title.
	 */
	private void setTrackTitle(String title)
	{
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

	/**
	 * Looks up the label lazily because onStop and the layout inflation timing can leave it null.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/** show play or pause button depending on playback of this playlist */
	private void setPlayingControls(boolean playing)
	{
		// Pause shows only when playing this playlist; otherwise play shows, even if the service
		// plays another list.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/** sync title, position and controls with the audio service */
	private void updatePlayerUi()
	{
		// Does nothing until the service is bound and playing this playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is only rewritten when the view reference was dropped, as onStop and
				// playTrack do.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int ms = audioService.getPosition();
				setTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
				// Starts the once-per-second progress loop one second from now.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			setPlayingControls(audioService.isPlaying());
		}
	}

	/**
	 * Clears fetch state immediately, then posts the swap from progress dialog to info dialog to
	 * the handler.
	 */
	void onGotTrackInfo(final AudioItem audioItem,
			final ListenerStats listenerStats)
	{
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(audioItem, listenerStats);

					// display results
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats)
	{
		String text;
		// The stats are compared by identity with ListenerStats.empty(), so that instance marks
		// "no stats"; any other object fills the stream section.
		if (listenerStats != null &&
				listenerStats != ListenerStats.empty())
		{
			String eol = System.getProperty("line.separator");
			// With a song title, e.g. item "Station" and song "Tune", the title becomes "Station",
			// two line separators, then "Tune".
			trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
					audioItem.title + eol + eol + listenerStats.getSongTitle() :
					audioItem.title;

			// A non-zero status reads as online; then come current and unique listeners, peak,
			// maximum and bitrate, one per line.
			text = getString(listenerStats.status != 0 ?
					R.string.metadata_status_online :
						R.string.metadata_status_offline);
			text += eol +
					getString(R.string.metadata_current_listeners,
							listenerStats.currentListeners, listenerStats.uniqueListeners);
			text += eol +
					getString(R.string.metadata_peak_listeners,
							listenerStats.peakListeners);
			text += eol +
					getString(R.string.metadata_max_listeners,
							listenerStats.maxListeners);
			text += eol +
					getString(R.string.metadata_bitrate,
							listenerStats.bitrate);
		}
		else
		{
			// basic track info only
			trackInfoTitle = audioItem.title;
			text = "";
		}

		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/** (re)start playing selected index of files from playlist
	 * @param index track index
	 */
	private void playTrack(int index)
	{
		// Moves the playlist selection to the index first, so the service and the list agree on
		// the current track.
		if (playlist != null)
		{
			// sync our selected index with underlying playlist
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter, so nothing plays before refreshList has set an
		// adapter or without a bound service.
		AudioListAdapter adapter = (AudioListAdapter)
				recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			// ensure audio service knows what to play
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
			startService(intent);

			// visuals
			trackTitleView = null;

			// bind now or update UI
			if (!serviceBound)
			{
				// When not yet bound, the same play intent is used to bind, and the connection
				// callback syncs the screen instead of updatePlayerUi.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/** adopt the playlist of the audio service when it plays the same content */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Reconciles a freshly loaded or expanded list with the player: keeps the current track by
		// index, item or uri, copies the player state, and hands the new list to the service. A
		// service playing different content is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The playlist field is compared here, and callers have already set it to
				// newPlaylist before calling.
				if (!servicePlaylist.equals((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept when it still points at the playing item;
					// otherwise the item is searched by identity, then by uri. Example: the
					// playing item moved from index 4 to 2 in the expanded list, so indexOf gives
					// 2.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Saved enum name or OFF; valueOf throws for a stored name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Requires a bound cache service and a non-empty name whose cache path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Before API 23 (M) no special permission is needed, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * One listener serves both OK and Cancel, and it tells them apart by the button value it
	 * receives.
	 */
	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
		// Tapping outside goes to cancelListener instead of the click listener.
		adb.setMessage(message)
				.setPositiveButton(android.R.string.ok,listener)
				.setNegativeButton(android.R.string.cancel,listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// sync with setRingtoneOrSound()
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Records the pending choice before the dialog so the result of the settings screen can
		// resume it in onActivityResult.
		pendingRequestCode = type;
		pendingRequestArg = index;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				// Opens the system write-settings page for this package; onActivityResult then
				// checks again.
				case DialogInterface.BUTTON_POSITIVE:
				{
					// go ahead and request
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
					startActivityForResult(intent,
							REQUEST_CODE_WRITE_SETTINGS);
					break;
				}

				default:
				{
					// clear these to indicate nothing needed to do when done
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// clear these to indicate nothing needed to do when done
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * canWriteSettings is checked again instead of the result code; when allowed,
	 * setRingtoneOrSound resumes the pending request, which may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS:
		{
			// When not allowed, the pending request is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
						pendingRequestArg != -1)
				{
					setRingtoneOrSound(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				// clear these to indicate nothing needed to do when done
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are ringtone types from setRingtoneOrSound; the stored pending
	 * index picks the track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// Empty result arrays mean the request was cancelled, and nothing is set.
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromIndex(pendingRequestArg,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromIndex(pendingRequestArg,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromIndex(pendingRequestArg,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		// Other codes go to the superclass; the pending values are cleared after every code,
		// including these.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// all done when were here
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException(
				"Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Checks storage, index, stream type and phone ability before starting SetRingtoneService with
	 * the item, playlist folder and type; each failure shows a toast instead.
	 */
	private void setRingtoneFromIndex(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Without mounted external storage the request stops here with a message naming the sound
		// type.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeText);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = null;
			audioItem = playlist.isValidIndex(index) ?
					playlist.getItem(index) : null;
			// An invalid index gives a null item and the "could not get selected item" toast.
			if (audioItem != null)
			{
				// live streams cannot be used as ringtone
				if (audioItem.type.isLiveStream())
				{
					String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
					String msg = getString(
							R.string.unable_to_set_live_stream,
							ringtoneTypeText);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				else if (!isGsmPhone() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// A device without a phone radio cannot take a ringtone, while notification
					// and alarm sounds still proceed.
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service reports through the RINGTONE_SET and ERROR broadcasts.
					Intent intent = null;
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * expand to full list, retaining user changes, redisplay
	 */
	private void expandPlaylist()
	{
		// The expander is built without tracks and shared with the manager via setSharedPlaylist
		// before the EXPAND intent carries the four array resource ids; the result arrives as an
		// EXPANDED broadcast.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio112745_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112745/radio_playlist_485542_504518_112745";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The shared slot must be set before startService so the manager finds the template when
		// it handles the request.
		Radio112745_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio112745_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio112745_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio112745_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio112745_track_types);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
				"Radio112745_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// The spinner stays until an EXPANDED or expanding error broadcast.
		showRefreshAction();
	}

	/**
	 * load the saved version of the playlist
	 * @param maxAgeMillis maximum age of the saved playlist permitted
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
		// triggers expandPlaylist.
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.action.LOAD",
				null, this, Radio112745_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
				"Radio112745_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * show the playlist in the list and auto-play if requested
	 */
	private void refreshList()
	{
		// The adapter is created on the first call and only fed the new list afterwards, so scroll
		// state and listeners survive reloads.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(
					Radio112745.this, this,
					Radio112745.this, playlist,
					R.layout.audio_list_row_radio112745));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Restores the first visible row saved under "listIndex" by savePlaylistState; 0 when none
		// was saved.
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		// Same one-time auto-play rule as onServiceConnected: stopped, or paused on a different
		// list; the flags are consumed even when playback is not started.
		if (playlist != null &&
				audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean audioServiceIsPlayingDifferentPlaylist =
						!playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								audioServiceIsPlayingDifferentPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean audioServiceIsPlayingDifferentPlaylist =
						!playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								audioServiceIsPlayingDifferentPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, saves it under REPEAT_MODE, and toasts
	 * only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// save it as user preference
		{
			SharedPreferences prefs = getPlayerPreferences();
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putString("REPEAT_MODE", repeatMode.name());
					editor.commit();
				}
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service's playlist may be a separate instance, so it gets the mode too before the choice
	 * is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// save it as user preference
		{
			// Example: with the service playing another list, that list's shuffle mode still
			// changes.
			Playlist asplaylist = audioService != null ?
					audioService.getPlaylist() : null;
			if (asplaylist != null)
			{
				asplaylist.shuffleMode = shuffleMode;
			}
			SharedPreferences prefs = getPlayerPreferences();
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putString("PLAYLIST_MODE", shuffleMode.name());
					editor.commit();
				}
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Lookup order: saved preference, then the playlist's mode, then the service's, then
	 * SEQUENTIAL; valueOf throws for an unknown saved name.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode rc = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (rc == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			rc = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return rc;
	}

	/**
	 * Save list position and other state
	 */
	private void savePlaylistState()
	{
		// Nothing is saved before the layout manager exists.
		if (layoutManager == null) return;

		// save list position
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, so position 0 is stored.
		if (pos == -1)
			pos = 0;

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", pos);
				if (playlist != null)
				{
					// Player state and current index are stored only when a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its shared slot, then sends SAVE for
	 * "Radio112745_playlist.json"; the slot must be set before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112745.PlaylistManager.action.SAVE",
				null, this, Radio112745_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME",
				"Radio112745_playlist.json");
		Radio112745_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings cache entries in line with files on disk and with what is playing, off the UI thread,
	 * then redraws the list when anything changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it straight away.
		 */
		Radio112745 activity;

		@Override
		protected Boolean doInBackground(Object... args)
		{
			// Reads the activity's fields from the background thread, and the loops check
			// isCancelled between items so onStop's cancel ends them early.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is compared instead, so no
					// item counts as current.
					AudioItem currentItem = isThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// ensure cache still valid for files on external storage
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.downloaded)
								{
									// A downloaded entry loses its flag when caching is off or its
									// file is missing.
									if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry in the DOWNLOADED state without the flag gets the
									// flag back when the file exists, or is reset to NONE.
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading; playing or streaming marks on items that are not
								// current become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isThisPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// transient state of the item being played
							if (isThisPlaylist && isCurrent)
							{
								// The current item's state mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED when paused, and untouched when
								// stopped.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run; entries whose files are still
					// valid are skipped with continue, so changed stays false for them.
					int trackCount = activity.playlist.size();

					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;

							// ensure cache still valid for files on external storage
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.downloaded)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Cancelled runs and runs without changes leave the list alone.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	} // CacheSyncTask

	private boolean isGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or any phone type other than NONE, so CDMA
		// devices count too.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * text in this format: "Title (artist, album, year) stream url"
	 * @param audioItem item to format
	 * @return formatted text
	 */
	private String buildListeningToText(AudioItem audioItem)
	{
		// Example: title "Song", artist "Band", year "1999", no album, remote item gives "Song
		// (Band, 1999)", a space and the uri, wrapped in listening_to.
		String listeningToText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The brackets appear only when at least one of artist, album or year is present,
				// and the parts are joined with ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.uri;
				}

				listeningToText = title;
			}
			else
			{
				// Without a title the uri alone is used; with neither, the result is empty.
				title = audioItem.uri;
				if (title != null && title.length() > 0)
				{
					listeningToText = audioItem.uri;
				}
			}
		}
		// An empty result stays empty, which callers treat as a reason to fall back to the station
		// name.
		listeningToText = listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
		return listeningToText;
	}


	/**
	 * Clearing task and item means a later dialog cancel or save finds no fetch under way.
	 */
	void resetTrackInfo()  { trackInfoTask = null; gettingTrackInfo = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
